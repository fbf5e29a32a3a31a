// Stand-in for the platform's extension lock look-up: the lock an item property carries in the metadata
// (the item's "ExtLock" property, a map by property name; an operation is looked up among the main entity's
// operations), and the property values of an operation in the entity's parent (base) entity.
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;

public class ExtensibleDao {
    public static ExtLockTypeEnum getExtLockType(EntityMetadata meta, String itemType, String modelType, String itemId, String property) {
        AbstractElement item = meta.getItemById(itemId) != null ? meta.getItemById(itemId) : operation(meta, itemId);
        Object locks = item == null ? null : item.getProperty("ExtLock");
        Object lock = locks instanceof Map ? ((Map<?, ?>) locks).get(property) : null;
        return lock == null ? ExtLockTypeEnum.nolock : ExtLockTypeEnum.valueOf(lock.toString());
    }

    public static ExtLockTypeEnum getOperationExtLockType(EntityMetadata meta, String itemType, String modelType, String opId,
            String opType, String property) {
        return getExtLockType(meta, itemType, modelType, opId, property);
    }

    /** The ids (or the value) that the operation's property has in the parent entity of this entity. */
    public static Set<String> getBaseOperationPropIds(IPageCache pageCache, String entityId, String opId, String property) {
        Set<String> ids = new LinkedHashSet<>();
        AbstractMetadata meta = MetadataDao.readMeta(entityId, MetaCategory.Entity);
        AbstractMetadata base = meta == null || meta.getParentId() == null ? null : MetadataDao.readMeta(meta.getParentId(), MetaCategory.Entity);
        Operation op = base == null ? null : operation((EntityMetadata) base, opId);
        Object value = op == null ? null : op.getProperty(property);
        for (Object v : value instanceof List ? (List<?>) value : value == null ? new ArrayList<>() : Arrays.asList(value)) {
            ids.add(v instanceof Map ? String.valueOf(((Map<?, ?>) v).get("Id")) : v.toString());
        }
        return ids;
    }

    private static Operation operation(EntityMetadata meta, String opId) {
        MainEntity root = meta.getRootEntity();
        for (Operation op : root == null ? new ArrayList<Operation>() : root.getOperations()) {
            if (op.getId() != null && op.getId().equals(opId)) {
                return op;
            }
        }
        return null;
    }
}
