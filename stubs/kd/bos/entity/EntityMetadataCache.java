// Stand-in for the platform's entity metadata cache: an entity's fields are those of its stored rows and the
// header fields of its stored entity metadata (typed by field kind, with their control fields), and
// its operations are listed on its form's row in bos_formmeta ("operations": [{key, type, name}]).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = new MainEntityType(number);
        for (IDataEntityProperty p : MemoryStore.get().typeOf(number).getProperties()) {
            type.addProperty((DynamicProperty) p);
        }
        addMetadataFields(type, number);
        return type;
    }

    /** The type of an entity with only the named properties (and its primary key). */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        MainEntityType sub = new BillEntityType(number);
        for (IDataEntityProperty p : getDataEntityType(number).getProperties()) {
            if ("id".equalsIgnoreCase(p.getName()) || properties.contains(p.getName())) {
                sub.addProperty((DynamicProperty) p);
            }
        }
        return sub;
    }

    private static void addMetadataFields(MainEntityType type, String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        EntityMetadata meta = id == null ? null : (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        for (EntityItem<?> item : meta == null ? new ArrayList<EntityItem<?>>() : meta.getItems()) {
            if (!(item instanceof Field) || type.getProperty(item.getKey()) != null
                    || !meta.getRootEntity().getId().equals(item.getParentId())) {
                continue;
            }
            String key = item.getKey();
            String base = item instanceof BasedataField ? MetadataDao.getEntityNumberById(((BasedataField) item).getBaseEntityId()) : null;
            DynamicProperty p;
            if (item instanceof DecimalField) {
                p = new DecimalProp(key);
                ((DecimalProp) p).setControlPropName((String) item.getProperty("ControlPropName"));
            } else if (item instanceof DateTimeField) {
                p = new DateTimeProp(key);
                ((DateTimeProp) p).setRelateOrg((String) item.getProperty("RelateOrg"));
            } else {
                p = item instanceof CurrencyField ? new CurrencyProp(key, base) : item instanceof UnitField ? new UnitProp(key, base)
                        : item instanceof OrgField ? new OrgProp(key, base) : base != null ? new BasedataProp(key, base)
                        : new DynamicSimpleProperty(key, Object.class, null);
            }
            type.addProperty(p);
        }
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
