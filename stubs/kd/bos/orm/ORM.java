// Stand-in for the platform's ORM: queries the rows of the in-memory store, and whether a stored row exists.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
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

    /**
     * The selected fields of the stored rows that meet the filters, one row for each entry row when a
     * field is of an entry ("entry.field"), sorted by "field [desc]", from row start, at most limit rows.
     */
    @SuppressWarnings("unchecked")
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy,
            int start, int limit) {
        String[] fields = selectFields.split("\\s*,\\s*");
        List<Row> rows = new ArrayList<>();
        List<Map<String, Object>> lines = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().query(entity, filters)) {
            String entry = null;
            for (String f : fields) {
                int dot = f.indexOf('.');
                if (dot > 0 && row.get(f.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? java.util.Collections.singletonList(null) : (List<DynamicObject>) row.get(entry);
            for (DynamicObject e : entryRows) {
                Map<String, Object> line = new LinkedHashMap<>();
                for (String f : fields) {
                    line.put(f, e != null && f.startsWith(entry + ".") ? QFilter.valueOf(e, f.substring(entry.length() + 1))
                            : QFilter.valueOf(row, f));
                }
                lines.add(line);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<Map<String, Object>> c = Comparator.comparing(l -> (Comparable) l.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            lines.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? c.reversed() : c);
        }
        for (int i = start; i < lines.size() && i < start + limit; i++) {
            rows.add(new Row(lines.get(i)));
        }
        return new DataSet(rows);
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
