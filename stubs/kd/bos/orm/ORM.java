// Stand-in for the platform's ORM: queries the rows of the in-memory store, and whether a stored row exists.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MemoryStore.get().typeOf(entity), null);
        rows.addAll(MemoryStore.get().query(entity, filters));
        return rows;
    }

    /** The rows ordered by "field [asc|desc]"; the selected fields are all the stored ones here. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            java.util.Comparator<kd.bos.dataentity.entity.DynamicObject> c = java.util.Comparator.comparing(r -> (Comparable) r.get(order[0]),
                    java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? c.reversed() : c);
        }
        return rows;
    }

    public boolean exists(String entity, Object pk) {
        return MemoryStore.get().find(entity, pk) != null;
    }
}
