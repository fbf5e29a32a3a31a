// Stand-in for the platform's business data service: loads and creates rows of the in-memory store.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Rows come from the in-memory store, filtered by the given filters, and the selectProperties
 * arguments are ignored, so each returned row carries every stored property; the platform's
 * service loads only the listed properties.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.get().query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The rows sorted by the order fields ("id asc, name desc"). */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = MemoryStore.get().query(entity, filters);
        String[] orders = orderBy == null || orderBy.trim().isEmpty() ? new String[0] : orderBy.split(",");
        for (int i = orders.length - 1; i >= 0; i--) {
            String[] o = orders[i].trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(r -> (Comparable<Object>) QFilter.valueOf(r, o[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** The stored rows with these ids, of the entity the type names. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataReader.loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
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
