// Stand-in for the platform's database of business data: rows (DynamicObject) by entity number,
// in memory, filled from the example's "store"; queries filter the stored rows.
package kd.bos.orm;

import kd.bos.entity.EntryType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;

public class MemoryStore {
    private static MemoryStore current = new MemoryStore();

    private final Map<String, List<DynamicObject>> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DynamicObjectType> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Map<String, Object>> caches = new TreeMap<>();
    private long nextId = 100000;

    public static MemoryStore get() {
        return current;
    }

    /** Starts an empty store. */
    public static MemoryStore reset() {
        current = new MemoryStore();
        return current;
    }

    /** The row type of an entity: one property for each key its rows were given. */
    public DynamicObjectType typeOf(String entity) {
        return types.computeIfAbsent(entity, BillEntityType::new);
    }

    /** A region of the caches (distributed, runtime and temporary file caches): keys and values kept until removed. */
    public Map<String, Object> cache(String region) {
        return caches.computeIfAbsent(region, k -> new java.util.LinkedHashMap<>());
    }

    public long newId() {
        return ++nextId;
    }

    /** Stores rows given as maps; a list of maps is an entry, a map is a referenced record. */
    public void load(String entity, List<Map<String, Object>> maps) {
        for (Map<String, Object> m : maps) {
            save(entity, toRow(typeOf(entity), m));
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toRow(DynamicObjectType type, Map<String, Object> m) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                DynamicObjectCollection entry = new DynamicObjectCollection(new EntryType(e.getKey()), row);
                for (Object item : (List<?>) v) {
                    entry.add(toRow(entry.getDynamicObjectType(), (Map<String, Object>) item));
                }
                v = entry;
            } else if (v instanceof Map) {
                v = toRow(new DynamicObjectType(e.getKey()), (Map<String, Object>) v);
            }
            row.set(e.getKey(), v);
        }
        return row;
    }

    /** Saves a row: it replaces the stored row with the same id, or is added with a new id. */
    public void save(String entity, DynamicObject row) {
        List<DynamicObject> list = rows.computeIfAbsent(entity, k -> new ArrayList<>());
        Object id = row.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
            row.set("id", newId());
        } else {
            list.removeIf(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(id)));
        }
        list.add(row);
    }

    /** The stored rows of an entity that meet all filters, in stored order. */
    public List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject r : rows.getOrDefault(entity, new ArrayList<>())) {
            boolean ok = true;
            for (int i = 0; filters != null && i < filters.length && ok; i++) {
                ok = filters[i] == null || filters[i].test(r);
            }
            if (ok) {
                found.add(r);
            }
        }
        return found;
    }

    /** The stored row of an entity with this id, or null. */
    public DynamicObject find(String entity, Object id) {
        List<DynamicObject> found = query(entity, new QFilter[] { new QFilter("id", "=", id) });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Removes the rows that meet the filters and gives their count. */
    public int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = query(entity, filters);
        rows.getOrDefault(entity, new ArrayList<>()).removeAll(gone);
        return gone.size();
    }

    /** A row in plain form: rows become maps of their properties and lists hold plain values, all the way down. */
    public static Object toMap(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : ((DynamicObject) value).getDynamicObjectType().getProperties()) {
                m.put(p.getName(), toMap(((DynamicObject) value).get(p)));
            }
            return m;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toMap(v)));
            return list;
        }
        return value;
    }

    /** All stored rows by entity, for printing. */
    public Map<String, List<DynamicObject>> all() {
        return new HashMap<>(rows);
    }
}
