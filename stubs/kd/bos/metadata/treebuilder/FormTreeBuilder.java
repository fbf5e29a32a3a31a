// Stand-in for the platform's metadata tree builder: form and entity metadata from the designer's item maps; and
// its field tree builders: from the designer's entity items (map form) a tree of the main entity's
// fields and its entries with their fields, node id = item Key (else Id), text = "Name(key)", scoped by the options;
// and the field trees of stored entity metadata (root = the entity, nodes = header fields by key; a basedata field's
// node holds the header fields of the entity it references, ids "field.subfield"), leaving out the option's invalid types.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

public class FormTreeBuilder {

    /** The items (controls, each with its _Type_) of a form; the first is the form's root control. */
    public static FormMetadata deserialzeFormMetadata(List<Map<String, Object>> items) {
        FormMetadata meta = new FormMetadata();
        meta.setProperty("Items", MetadataSerializer.fromMap(items));
        return meta;
    }

    public static EntityMetadata deserializeEntityMetadata(List<Map<String, Object>> items) {
        return EntityMetadataUtil.getEntityMetadata(items);
    }

    public static TreeNode buildEntityFieldsTree(List<Map<String, Object>> items, EntityFieldTreeBuildOption option) {
        Map<String, Object> main = items.get(0);
        TreeNode root = node(null, main);
        String current = option.getCurrentEntity();
        boolean head = option.isOnlyBillHead() || current == null || current.equals(main.get("Id"));
        if (head || option.isIncludeParentEntity()) {
            addFields(root, items, (String) main.get("Id"), option);
        }
        for (Map<String, Object> item : option.isOnlyBillHead() ? new ArrayList<Map<String, Object>>() : items) {
            boolean entry = String.valueOf(item.get("_Type_")).endsWith("EntryEntity");
            boolean inScope = current == null || current.equals(item.get("Id"))
                    || option.isIncludeChildEntity() && current.equals(item.get("ParentId"));
            if (entry && inScope) {
                TreeNode entryNode = node(root.getId(), item);
                addFields(entryNode, items, (String) item.get("Id"), option);
                root.addChild(entryNode);
            }
        }
        return root;
    }

    /** The same tree, of the entity items that the form's controls show (their FieldId or EntryId) and the entities. */
    public static TreeNode buildFormFieldTree(List<Map<String, Object>> formItems, List<Map<String, Object>> entityItems,
            FormFieldTreeBuildOption option) {
        Set<Object> shown = new HashSet<>();
        for (Map<String, Object> ap : formItems) {
            shown.add(ap.get("FieldId"));
            shown.add(ap.get("EntryId"));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : entityItems) {
            if (items.isEmpty() || shown.contains(item.get("Id")) || String.valueOf(item.get("_Type_")).endsWith("Entity")) {
                items.add(item);
            }
        }
        return buildEntityFieldsTree(items, option);
    }

    private static void addFields(TreeNode parent, List<Map<String, Object>> items, String entityId, EntityFieldTreeBuildOption option) {
        for (Map<String, Object> item : items) {
            String type = String.valueOf(item.get("_Type_"));
            boolean valid = !type.endsWith("Entity");
            for (Class<?> c : option.getInvalidClassTypes()) {
                valid = valid && !c.getSimpleName().equals(type);
            }
            if (valid && entityId != null && entityId.equals(item.get("ParentId"))) {
                parent.addChild(node(parent.getId(), item));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeNode node(String parentId, Map<String, Object> item) {
        String key = (String) (item.get("Key") != null ? item.get("Key") : item.get("Id"));
        Object name = item.get("Name");
        String text = name instanceof Map ? LocaleString.fromMap((Map<String, String>) name).getLocaleValue() : (String) name;
        return new TreeNode(parentId, key, text == null ? key : text + "(" + key + ")");
    }

    public static TreeNode buildEntityFieldsTree(EntityMetadata meta, EntityFieldTreeBuildOption option) {
        MainEntity root = meta.getRootEntity();
        TreeNode node = new TreeNode(null, root.getKey(), text(root));
        addFields(node, meta, "", option, true);
        return node;
    }

    /** The tree of the entity with this number. */
    public static TreeNode buildRefEntityTree(String number, EntityFieldTreeBuildOption option) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
        return buildEntityFieldsTree((EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity), option);
    }

    private static void addFields(TreeNode parent, EntityMetadata meta, String prefix, EntityFieldTreeBuildOption option, boolean deep) {
        String rootId = meta.getRootEntity().getId();
        for (EntityItem<?> item : meta.getItems()) {
            boolean valid = item instanceof Field && rootId.equals(item.getParentId());
            for (Class<?> c : option.getInvalidClassTypes()) {
                valid = valid && !c.isInstance(item);
            }
            if (!valid) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + item.getKey(), text(item));
            String baseId = item instanceof IBasedataField ? ((IBasedataField) item).getBaseEntityId() : null;
            EntityMetadata base = baseId == null || !deep ? null : (EntityMetadata) MetadataDao.readMeta(baseId, MetaCategory.Entity);
            if (base != null) {
                addFields(node, base, item.getKey() + ".", option, false);
            }
            parent.addChild(node);
        }
    }

    private static String text(EntityItem<?> item) {
        return item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
    }
}
