// Stand-in for the platform's query service: flat rows of the selected properties of the stored rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Each stored row that meets the filters, as a row of the selected paths ("a.b", "x as y"). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        String[] fields = selectFields.split(",");
        for (DynamicObject row : MemoryStore.get().query(entity, filters)) {
            DynamicObject flat = result.addNew();
            for (String field : fields) {
                String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                String path = parts[0].trim();
                flat.set(parts.length > 1 ? parts[1].trim() : path, QFilter.valueOf(row, path));
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.get().query(entity, filters).isEmpty();
    }
}
