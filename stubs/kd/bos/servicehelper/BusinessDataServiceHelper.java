// Stand-in for the platform's business data service: loads and creates rows of the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.get().query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return MemoryStore.get().find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return MemoryStore.get().find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return MemoryStore.get().find(entity, pk);
    }

    /** The first stored row that meets the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.get().query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        List<DynamicObject> rows = MemoryStore.get().query(entity, filters);
        for (DynamicObject r : rows) {
            map.put(r.getPkValue(), r);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MemoryStore.get().typeOf(entity));
    }
}
