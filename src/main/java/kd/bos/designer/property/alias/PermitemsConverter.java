package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * The permission items of a form, as PermItemListEditPlugin returns them ([{ItemId, Index}]): the
 * names of the stored items (perm_permitem) joined with ";" in list order, as that editor's alias.
 */
public class PermitemsConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Null, a non-list or an empty list gives null without loading anything.
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (Object item : (List<?>) value) {
            // Each element must be a map, or the cast fails.
            ids.add(((Map<?, ?>) item).get("ItemId"));
        }
        // One cached read loads every listed id.
        Map<Object, DynamicObject> items = BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType("perm_permitem"));
        // An id with no stored item gives null instead of a name.
        return join(value, ";", item -> items.containsKey(item.get("ItemId")) ? items.get(item.get("ItemId")).get("name") : null);
    }
}
