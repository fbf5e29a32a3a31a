// Stand-in for the platform's extension lock look-up: the lock an item property carries in the metadata
// (the item's "ExtLock" property, a map by property name).
package kd.bos.metadata.extensible;

import java.util.Map;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityMetadata;

public class ExtensibleDao {
    public static ExtLockTypeEnum getExtLockType(EntityMetadata meta, String itemType, String modelType, String itemId, String property) {
        AbstractElement item = meta.getItemById(itemId);
        Object locks = item == null ? null : item.getProperty("ExtLock");
        Object lock = locks instanceof Map ? ((Map<?, ?>) locks).get(property) : null;
        return lock == null ? ExtLockTypeEnum.nolock : ExtLockTypeEnum.valueOf(lock.toString());
    }
}
