// Stand-in for the platform's business data reader: stored rows of an entity type by primary key, and
// a bean read from its table row in the H2 database (column "f<name>" or "f<name>_tag" fills bean property <name>).
package kd.bos.data;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    /** Tables of the bean types, by type name. */
    public static final Map<String, String> TABLES = new HashMap<>();

    static {
        TABLES.put("BizObjExtMeta", "t_meta_bizobj_ext");
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.get().find(type.getName(), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, DynamicObjectType type) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            DynamicObject row = MemoryStore.get().find(type.getName(), pk);
            if (row != null) {
                rows.put(pk, row);
            }
        }
        return rows;
    }

    /** The stored rows of an entity that meet the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : MemoryStore.get().query(entity, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Object read(Object pk, IDataEntityType type, boolean loadRef) {
        Class<?> cls = ((DataEntityType) type).getJavaClass();
        return DB.query(DBRoute.meta, "select * from " + TABLES.get(type.getName()) + " where fid = ?", new Object[] { pk }, rs -> {
            if (!rs.next()) {
                return null;
            }
            Object bean = cls.getDeclaredConstructor().newInstance();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String name = md.getColumnLabel(i).toLowerCase().replaceFirst("^f", "").replaceFirst("_tag$", "");
                BeanUtils.copyProperty(bean, name, rs.getString(i));
            }
            return bean;
        });
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, DynamicObjectType type, boolean loadRef) {
        return loadFromCache(pkIds, type);
    }
}
