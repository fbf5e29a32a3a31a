// Stand-in for the platform's save service: stores rows under their type's entity number.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            MemoryStore.get().save(row.getDynamicObjectType().getName(), row);
        }
        return rows;
    }
}
