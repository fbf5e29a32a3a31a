// Stand-in for the platform's entity metadata cache: an entity's fields are those of its stored rows (a
// basedata entity, by its stored metadata, names its name and number fields), or, by id, the fields of its
// stored metadata; its operations are listed on its form's row in bos_formmeta ("operations": [{key, type, name}]).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = newType(number);
        for (IDataEntityProperty p : MemoryStore.get().typeOf(number).getProperties()) {
            type.addProperty((DynamicProperty) p);
        }
        return type;
    }

    private static MainEntityType newType(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        EntityMetadata meta = id == null ? null : (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta == null || !(meta.getRootEntity() instanceof BaseEntity)) {
            return new MainEntityType(number);
        }
        BaseEntity root = (BaseEntity) meta.getRootEntity();
        return new BasedataEntityType(number, keyOf(meta, root.getNameFieldId()), keyOf(meta, root.getNumberFieldId()));
    }

    private static String keyOf(EntityMetadata meta, String fieldId) {
        EntityItem<?> field = meta.getItemById(fieldId);
        return field == null ? null : field.getKey();
    }

    /** The type of the entity stored under this id: a property for each field of its metadata, by field kind. */
    public static MainEntityType getDataEntityTypeById(String id) {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        MainEntityType type = new MainEntityType(meta.getKey());
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof Field) {
                DynamicProperty p = item instanceof DateTimeField ? new DateTimeProp(item.getKey())
                        : item instanceof DecimalField ? new DecimalProp(item.getKey())
                        : item instanceof BasedataField ? new BasedataProp(item.getKey(), MetadataDao.getEntityNumberById(((BasedataField) item).getBaseEntityId()))
                        : item instanceof MulBasedataField ? new MulBasedataProp(item.getKey(), MetadataDao.getEntityNumberById(((MulBasedataField) item).getBaseEntityId()))
                        : item instanceof TextField ? new TextProp(item.getKey()) : new DynamicSimpleProperty(item.getKey(), Object.class, null);
                p.setDisplayName(item.getName());
                type.addProperty(p);
            }
        }
        return type;
    }

    /** A type with only these properties of an entity's stored rows. */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> properties) {
        DynamicObjectType type = new DynamicObjectType(number);
        for (String name : properties) {
            IDataEntityProperty p = MemoryStore.get().typeOf(number).getProperty(name);
            type.addProperty(p instanceof DynamicProperty ? (DynamicProperty) p : new DynamicSimpleProperty(name, Object.class, null));
        }
        return type;
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (DynamicObject form : MemoryStore.get().query("bos_formmeta", new QFilter[] { new QFilter("number", "=", number) })) {
            Iterable<?> rows = form.containsProperty("operations") ? form.get("operations") : new ArrayList<>();
            for (Object row : rows) {
                Map<String, Object> op = new LinkedHashMap<>();
                DynamicObject r = (DynamicObject) row;
                for (IDataEntityProperty p : r.getDynamicObjectType().getProperties()) {
                    Object v = r.get(p);
                    op.put(p.getName(), v instanceof DynamicObject ? toMap((DynamicObject) v) : v);
                }
                ops.add(op);
            }
        }
        return ops;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            m.put(p.getName(), row.get(p));
        }
        return m;
    }
}
