// Stand-in for the platform's entity metadata cache: an entity's fields are those of its stored entity
// metadata (typed by field kind, with their control fields) and of its stored rows (a basedata entity names its name
// and number fields; without metadata, rows with a name and a number but no bill number are base data), found by number
// or by the metadata's id (an unknown id is an error); its operations are listed on its form's row in bos_formmeta
// ("operations": [{key, type, name}]).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        EntityMetadata meta = MetadataDao.readEntityByKey(number);
        DynamicObjectType stored = MemoryStore.get().typeOf(number);
        // without metadata (or its root entity), entities whose rows have a number and a name but no bill number are base data
        boolean basedata = stored.getProperty("name") != null && stored.getProperty("number") != null && stored.getProperty("billno") == null;
        MainEntityType type = meta != null && meta.getRootEntity() != null ? typeOf(meta) : basedata ? new BasedataEntityType(number) : new MainEntityType(number);
        return withStoredFields(type, number);
    }

    /** The type with the fields of the stored rows of the entity that it does not have yet. */
    private static MainEntityType withStoredFields(MainEntityType type, String number) {
        for (IDataEntityProperty p : MemoryStore.get().typeOf(number).getProperties()) {
            if (type.getProperty(p.getName()) == null) {
                type.addProperty((DynamicProperty) p);
            }
        }
        return type;
    }

    private static String keyOf(EntityMetadata meta, String fieldId) {
        EntityItem<?> field = meta.getItemById(fieldId);
        return field == null ? null : field.getKey();
    }

    /** The type of the entity whose stored entity metadata has this id, with the fields of its stored rows too. */
    public static MainEntityType getDataEntityTypeById(String id) {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta == null) {
            throw new KDException(BosErrorCode.metaNotFound, "no entity metadata " + id);
        }
        return withStoredFields(typeOf(meta), meta.getKey());
    }

    /** The type of an entity with only the named properties (and its primary key). */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        MainEntityType sub = new BillEntityType(number);
        MainEntityType all = getDataEntityType(number);
        for (IDataEntityProperty p : all.getProperties()) {
            if ("id".equalsIgnoreCase(p.getName()) || properties.contains(p.getName())) {
                sub.addProperty((DynamicProperty) p);
            }
        }
        for (String name : properties) {
            if (sub.getProperty(name) == null) {
                sub.addProperty(new DynamicSimpleProperty(name, Object.class, null));
            }
        }
        return sub;
    }

    /** The runtime type of an entity metadata: a primary key, a property for each field, an entry property for
     *  each entry; a basedata entity's type names its name and number fields. */
    private static MainEntityType typeOf(EntityMetadata meta) {
        MainEntity root = meta.getRootEntity();
        if (root == null) {
            return new MainEntityType(meta.getKey()); // metadata without entities: no fields of its own
        }
        MainEntityType type = root instanceof BaseEntity
                ? new BasedataEntityType(root.getKey(), keyOf(meta, ((BaseEntity) root).getNameFieldId()), keyOf(meta, ((BaseEntity) root).getNumberFieldId()))
                : new MainEntityType(root.getKey());
        addFields(type, root);
        for (Entity<?, ?> e : meta.getEntitys()) {
            if (e instanceof EntryEntity) {
                EntryType entry = new EntryType(e.getKey());
                addFields(entry, e);
                EntryProp prop = new EntryProp(e.getKey(), entry);
                prop.setDisplayName(e.getName());
                prop.setParent(type);
                type.addProperty(prop);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, Entity<?, ?> entity) {
        PKFieldProp pk = new PKFieldProp("id");
        pk.setAlias("fid");
        pk.setParent(type);
        type.addProperty(pk);
        for (EntityItem<?> item : entity.getItems()) {
            String key = item.getKey();
            DynamicProperty p;
            if (item instanceof BasedataField) {
                String base = baseEntityNumber(((BasedataField) item).getBaseEntityId());
                p = item instanceof CurrencyField ? new CurrencyProp(key, base) : item instanceof UnitField ? new UnitProp(key, base)
                        : item instanceof OrgField ? new OrgProp(key, base) : new BasedataProp(key, base);
                LongProp refId = new LongProp(key + "_id", true);
                refId.setParent(type);
                type.addProperty(refId);
            } else if (item instanceof MulBasedataField) {
                p = new MulBasedataProp(key, baseEntityNumber(((MulBasedataField) item).getBaseEntityId()));
            } else if (item instanceof BigIntField) {
                p = new BigIntProp(key);
            } else if (item instanceof IntegerField) {
                p = new DynamicSimpleProperty(key, Integer.class, 0);
            } else if (item instanceof DecimalField) {
                p = new DecimalProp(key);
                ((DecimalProp) p).setControlPropName((String) item.getProperty("ControlPropName"));
            } else if (item instanceof DateTimeField) {
                p = new DateTimeProp(key);
                ((DateTimeProp) p).setRelateOrg((String) item.getProperty("RelateOrg"));
            } else if (item instanceof Field) {
                p = new TextProp(key);
            } else {
                continue;
            }
            p.setDisplayName(item.getName());
            p.setAlias(item instanceof Field ? ((Field<?>) item).getFieldName() : null);
            p.setParent(type);
            type.addProperty(p);
        }
    }

    /** The number of the entity a basedata field refers to (given by the id of its stored metadata, or by number). */
    private static String baseEntityNumber(String baseEntityId) {
        String number = MetadataDao.getEntityNumberById(baseEntityId);
        return number != null ? number : baseEntityId;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (DynamicObject form : MemoryStore.get().query("bos_formmeta", new QFilter[] { new QFilter("number", "=", number) })) {
            Iterable<?> rows = form.containsProperty("operations") ? (Iterable<?>) form.get("operations") : new ArrayList<>();
            for (Object row : rows) {
                ops.add((Map<String, Object>) MemoryStore.toMap(row));
            }
        }
        return ops;
    }
}
