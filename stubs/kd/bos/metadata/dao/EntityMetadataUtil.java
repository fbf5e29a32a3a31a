// Stand-in for the platform's entity metadata helper: entity metadata and items from the designer's map form,
// field trees built from the designer's entity items (maps with Id, Key, Name, ParentId; the first is the main entity),
// an entity's fields as filter fields, and the field lists of a list (entity key, header fields by key with their list
// column Type, entries as Type "Entity" with their fields).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterField;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.IBasedataField;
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

    /** The list fields of the entity stored under this id; with the sequence column fseq first when asked. */
    public static Map<String, Object> getListFields(String entityId, boolean isNeedSeq) {
        return listFields((EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity), isNeedSeq);
    }

    /**
     * The list fields of the designer's entity items: {Id, Name, Items} of the main entity, whose Items are its fields
     * ({Id: key, Name, Type, DataType, IsBaseData, and their ClientType, Encrypt, SeqType}) and its entries
     * (Type "Entity", with their own fields as Items).
     */
    public static Map<String, Object> getFieldlist(List<Map<String, Object>> items) {
        return listFields(getEntityMetadata(items), false);
    }

    /** The field tree of a list designer's entity items: {Items: [the list fields]}. */
    public static Map<String, Object> getlistFieldTree(List<Map<String, Object>> items) {
        Map<String, Object> tree = new LinkedHashMap<>();
        List<Map<String, Object>> roots = new ArrayList<>();
        roots.add(getFieldlist(items));
        tree.put("Items", roots);
        return tree;
    }

    private static Map<String, Object> listFields(EntityMetadata meta, boolean isNeedSeq) {
        Entity<?, ?> root = meta.getRootEntity();
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("Id", root.getKey());
        tree.put("Name", root.getName() == null ? null : root.getName().getLocaleValue());
        List<Map<String, Object>> items = new ArrayList<>();
        if (isNeedSeq) {
            Map<String, Object> seq = new LinkedHashMap<>();
            seq.put("Id", "fseq");
            seq.put("Name", "序号");
            seq.put("Type", "ListColumnAp");
            items.add(seq);
        }
        for (Entity<?, ?> e : meta.getEntitys()) {
            if (e == root) {
                items.addAll(fieldNodes(e));
            } else if (e instanceof EntryEntity) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("Id", e.getKey());
                entry.put("Name", e.getName() == null ? null : e.getName().getLocaleValue());
                entry.put("Type", "Entity");
                entry.put("Items", fieldNodes(e));
                items.add(entry);
            }
        }
        tree.put("Items", items);
        return tree;
    }

    private static List<Map<String, Object>> fieldNodes(Entity<?, ?> entity) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                Map<String, Object> node = new LinkedHashMap<>();
                String type = item.getClass().getSimpleName();
                node.put("Id", item.getKey());
                node.put("Name", item.getName() == null ? null : item.getName().getLocaleValue());
                node.put("Type", type.startsWith("Picture") ? "PictureListColumnAp" : "ListColumnAp");
                node.put("DataType", type);
                node.put("IsBaseData", item instanceof IBasedataField);
                for (String p : new String[] { "DataType", "ClientType", "Encrypt", "SeqType" }) {
                    if (item.getProperty(p) != null) {
                        node.put(p, item.getProperty(p)); // what the designer's item says of itself
                    }
                }
                nodes.add(node);
            }
        }
        return nodes;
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
