// Stand-in for the platform's extension lock look-up: the lock an item property carries in the metadata
// (the item's "ExtLock" property, a map by property name; an operation is looked up among the main entity's
// operations), and the property values of an operation or of an item in the parent (base) metadata.
package kd.bos.metadata.extensible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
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

    /**
     * What an item's property holds in the base metadata (ParentId) of an extension, as the function makes it
     * into ids; empty when the metadata extends nothing or the base lacks the item. Kept in the page cache when asked.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getBasePropIds(IPageCache pageCache, MetaCategory category, String id, String itemId,
            String property, boolean useCache, Function<Object, Set<String>> toIds) {
        String cacheKey = "basePropIds:" + id + ":" + itemId + ":" + property;
        if (useCache && pageCache.get(cacheKey) != null) {
            return new HashSet<>(SerializationUtils.fromJsonStringToList(pageCache.get(cacheKey), String.class));
        }
        AbstractMetadata meta = MetadataDao.readMeta(id, category);
        AbstractMetadata base = meta == null || meta.getParentId() == null ? null : MetadataDao.readMeta(meta.getParentId(), category);
        Set<String> ids = new HashSet<>();
        for (AbstractElement item : base == null ? new java.util.ArrayList<AbstractElement>() : (List<AbstractElement>) base.getProperty("Items")) {
            if (itemId.equals(item.getId()) && item.getProperty(property) != null) {
                ids = toIds.apply(item.getProperty(property));
            }
        }
        if (useCache) {
            pageCache.put(cacheKey, SerializationUtils.toJsonString(ids));
        }
        return ids;
    }

    /** As above, cached, the ids being the Names (else Ids) of the listed elements. */
    public static Set<String> getBasePropIds(IPageCache pageCache, MetaCategory category, String id, String itemId, String property) {
        return getBasePropIds(pageCache, category, id, itemId, property, true, value -> {
            Set<String> ids = new HashSet<>();
            for (Object v : (List<?>) value) {
                Map<?, ?> m = (Map<?, ?>) v;
                ids.add(String.valueOf(m.get("Name") != null ? m.get("Name") : m.get("Id")));
            }
            return ids;
        });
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
