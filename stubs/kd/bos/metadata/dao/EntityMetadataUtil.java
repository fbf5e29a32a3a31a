// Stand-in for the platform's entity metadata helper: entity metadata and items from the designer's map form,
// and field trees built from the designer's entity items (maps with Id, Key, Name, ParentId; the first is the main entity),
// and an entity's fields as filter fields.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterField;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadataUtil {
    public static EntityItem<?> getEntityItem(Map<String, Object> item) {
        return (EntityItem<?>) MetadataSerializer.fromMap(item);
    }

    /** The entity metadata of these items (entities and fields, each with its _Type_; the first is the main entity). */
    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        meta.setProperty("Items", MetadataSerializer.fromMap(items));
        if (!meta.getItems().isEmpty()) {
            meta.setId(meta.getItems().get(0).getId());
        }
        return meta;
    }

    /** The filter columns of the fields of an entity metadata, for a filter row to compare to: {fieldName: key}. */
    public List<Map<String, Object>> getFilterColumns(EntityMetadata meta) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField f : getFilterFields(meta)) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", f.getFieldName());
            columns.add(column);
        }
        return columns;
    }

    /** The fields of an entity metadata as filter fields, by key. */
    public List<FilterField> getFilterFields(EntityMetadata meta) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            if (item instanceof Field) {
                fields.add(new FilterField(item.getKey()));
            }
        }
        return fields;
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

    /**
     * The field tree of these entity items: {Id, Name, Items} of the main entity, whose Items are its fields
     * ({Id: key, Name, Type "Field", and their DataType, ClientType, Encrypt, SeqType}) and its entries
     * (Type "Entity", with their own fields as Items).
     */
    public static Map<String, Object> getFieldlist(List<Map<String, Object>> items) {
        EntityMetadata meta = getEntityMetadata(items);
        return node(meta, meta.getItems().isEmpty() ? new EntityItem<Object>() : meta.getItems().get(0), "Entity");
    }

    private static Map<String, Object> node(EntityMetadata meta, EntityItem<?> item, String type) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", item.getKey());
        node.put("Name", item.getName() == null ? null : item.getName().toString());
        node.put("Type", type);
        for (String p : new String[] { "DataType", "ClientType", "Encrypt", "SeqType" }) {
            if (item.getProperty(p) != null) {
                node.put(p, item.getProperty(p));
            }
        }
        if ("Entity".equals(type)) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (EntityItem<?> child : meta.getItems()) {
                if (item.getId() != null && item.getId().equals(child.getParentId()) && (child instanceof Field || child instanceof EntryEntity)) {
                    children.add(node(meta, child, child instanceof EntryEntity ? "Entity" : "Field"));
                }
            }
            node.put("Items", children);
        }
        return node;
    }
}
