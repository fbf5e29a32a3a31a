// Stand-in for the platform's metadata tree builder: form metadata from the designer's item maps, and the field
// trees of stored entity metadata (root = the entity, nodes = header fields by key; a basedata field's node holds
// the header fields of the entity it references, ids "field.subfield"), leaving out the option's invalid types.
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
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
    public static FormMetadata deserialzeFormMetadata(List<Map<String, Object>> items) {
        FormMetadata meta = new FormMetadata();
        meta.setProperty("Items", MetadataSerializer.fromMap(items));
        return meta;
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
