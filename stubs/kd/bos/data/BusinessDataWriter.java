// Stand-in for the platform's business data writer: clearing an entity's data cache empties its cache region.
package kd.bos.data;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;

public class BusinessDataWriter {
    public static void clearDataEntityCache(MainEntityType type) {
        MemoryStore.get().cache("dataentity:" + type.getName()).clear();
    }
}
