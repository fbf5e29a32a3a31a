// Stand-in for the platform's entity metadata helper: entity metadata and items from the designer's map form,
// and field trees built from the designer's entity items (maps with Id, Key, Name, ParentId; the first is the main entity).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataUtil {
    public static EntityItem<?> getEntityItem(Map<String, Object> item) {
        return (EntityItem<?>) MetadataSerializer.fromMap(item);
    }

    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        meta.setProperty("Items", MetadataSerializer.fromMap(items));
        return meta;
    }

    /** The bill's field tree: the main entity (its Id) with its fields and entries (their Key) below. */
    public static Map<String, Object> getBillFieldTree(List<Map<String, Object>> items) {
        Map<String, Object> root = node(items.get(0), (String) items.get(0).get("Id"));
        addChildren(root, (String) items.get(0).get("Id"), items);
        return root;
    }

    private static void addChildren(Map<String, Object> parent, String parentId, List<Map<String, Object>> items) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (parentId != null && parentId.equals(item.get("ParentId"))) {
                Map<String, Object> child = node(item, (String) (item.get("Key") != null ? item.get("Key") : item.get("Id")));
                addChildren(child, (String) item.get("Id"), items);
                children.add(child);
            }
        }
        if (!children.isEmpty()) {
            parent.put("Items", children);
        }
    }

    private static Map<String, Object> node(Map<String, Object> item, String id) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", id);
        Object name = item.get("Name");
        node.put("Name", name instanceof Map ? ((Map<?, ?>) name).values().iterator().next() : name);
        return node;
    }
}
