// Stand-in for the platform's business data reader: stored rows of an entity type by primary key.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class BusinessDataReader {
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
}
