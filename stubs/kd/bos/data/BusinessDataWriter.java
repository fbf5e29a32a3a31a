// Stand-in for the platform's business data writer: clearing an entity's data cache empties its cache region.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;

public class BusinessDataWriter {
    public static void save(DynamicObjectType type, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            MemoryStore.get().save(type.getName(), row);
        }
    }

    public static void update(DynamicObjectType type, DynamicObject[] rows) {
        save(type, rows);
    }

    public static void clearDataEntityCache(MainEntityType type) {
        MemoryStore.get().cache("dataentity:" + type.getName()).clear();
    }
}
