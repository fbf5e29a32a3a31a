// Stand-in for the platform's extension lock look-up: the lock an item property carries in the metadata
// (the item's "ExtLock" property, a map by property name).
package kd.bos.metadata.extensible;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class ExtensibleDao {
    /** The metadata an extension is based on: the stored metadata of its parent id. */
    public static AbstractMetadata getBaseMetadata(String id, MetaCategory category) {
        return MetadataDao.readMeta(id, category);
    }

    /** The lock of an item property in an entity's stored metadata (no lock when the entity is not stored). */
    public static ExtLockTypeEnum getExtLockType(String entityId, String itemType, String modelType, String itemId, String property) {
        AbstractMetadata meta = MetadataDao.readMeta(entityId, MetaCategory.Entity);
        return getExtLockType(meta, itemType, modelType, itemId, property);
    }

    /** The same for an entity or form metadata: the item is an entity item or a form control. */
    public static ExtLockTypeEnum getExtLockType(AbstractMetadata meta, String itemType, String modelType, String itemId, String property) {
        if (meta instanceof EntityMetadata) {
            return getExtLockType((EntityMetadata) meta, itemType, modelType, itemId, property);
        }
        AbstractElement item = meta instanceof FormMetadata ? ((FormMetadata) meta).getItem(itemId) : null;
        Object locks = item == null ? null : item.getProperty("ExtLock");
        Object lock = locks instanceof Map ? ((Map<?, ?>) locks).get(property) : null;
        return lock == null ? ExtLockTypeEnum.nolock : ExtLockTypeEnum.valueOf(lock.toString());
    }

    public static ExtLockTypeEnum getExtLockType(EntityMetadata meta, String itemType, String modelType, String itemId, String property) {
        AbstractElement item = "Operation".equals(itemType) ? operation(meta, itemId) : meta.getItemById(itemId);
        Object locks = item == null ? null : item.getProperty("ExtLock");
        Object lock = locks instanceof Map ? ((Map<?, ?>) locks).get(property) : null;
        return lock == null ? ExtLockTypeEnum.nolock : ExtLockTypeEnum.valueOf(lock.toString());
    }

    /** An operation of the entity metadata (its "Operations") by id. */
    private static AbstractElement operation(EntityMetadata meta, String id) {
        Object ops = meta.getProperty("Operations");
        for (Object op : ops instanceof List ? (List<?>) ops : new java.util.ArrayList<>()) {
            if (op instanceof AbstractElement && ((AbstractElement) op).getId().equals(id)) {
                return (AbstractElement) op;
            }
        }
        return null;
    }
}
