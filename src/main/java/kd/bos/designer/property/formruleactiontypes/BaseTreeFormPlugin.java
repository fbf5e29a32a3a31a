package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of rule action editors that pick fields from a tree with check boxes (control "treeviewap").
 * The tree is the form's field controls from custom param "context" (the form's items in the
 * designer's map form, the first being the form itself): a node per field, id = the item's Id
 * (keyType 1) or Key (keyType 2), text = "Name(id)". The action's current setting comes in custom
 * param "value" ({"ClientProperties": [{Id, PropertyName, PropertyValue}]}, the list as JSON or as a
 * list, the whole as JSON or a map): its entries are {@link #listMap}, their ids {@link #checkNodeIds},
 * checked in the tree. The tree is cached as "fieldTree" and the checked ids as "checkNodes", and
 * check events of the tree go to the subclass's treeNodeCheck.
 */
public abstract class BaseTreeFormPlugin extends AbstractFormPlugin implements TreeNodeCheckListener {
    protected static final String TREE_VIEW = "treeviewap";
    /**
     * 1 keys nodes by the item's Id, 2 by its Key, falling back to Id when Key is null. Subclasses
     * must set it before afterCreateNewData reads it.
     */
    protected int keyType = 1;
    protected TreeNode root;
    /**
     * Holds every Id from the setting, including ids that have no node in the tree.
     */
    protected List<String> checkNodeIds = new ArrayList<>();
    protected List<Map<String, Object>> listMap = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl(TREE_VIEW);
        tree.addTreeNodeCheckListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("context");
        // Starts as an empty node so root is not null even when there is no context.
        root = new TreeNode();
        for (int i = 0; items != null && i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            // keyType 2 uses Key only when it is present; otherwise Id, as with keyType 1.
            String id = (String) item.get(keyType == 2 && item.get("Key") != null ? "Key" : "Id");
            // A nameless item shows its bare id; Name "Amount" with id "f1" gives "Amount(f1)".
            String text = item.get("Name") == null ? id : item.get("Name") + "(" + id + ")";
            // The first item is the form itself and becomes the root.
            if (i == 0) {
                root = new TreeNode(null, id, text);
            } else if (String.valueOf(item.get("_Type_")).endsWith("FieldAp")) {
                root.addChild(new TreeNode(root.getId(), id, text));
            }
        }
        root.setIsOpened(true);
        Object value = getView().getFormShowParameter().getCustomParam("value");
        // The setting may come as JSON text or as a map; null leaves no entries.
        Map<String, Object> setting = value instanceof String ? SerializationUtils.fromJsonString((String) value, Map.class)
                : (Map<String, Object>) value;
        Object props = setting == null ? null : setting.get("ClientProperties");
        // ClientProperties likewise may be JSON text or a list; missing gives an empty list.
        listMap = props instanceof String ? (List<Map<String, Object>>) (List<?>) SerializationUtils.fromJsonStringToList((String) props, Map.class)
                : props == null ? new ArrayList<>() : (List<Map<String, Object>>) props;
        List<TreeNode> checked = new ArrayList<>();
        for (Map<String, Object> prop : listMap) {
            checkNodeIds.add((String) prop.get("Id"));
            // Ids with no node in the tree stay in checkNodeIds but are not checked.
            TreeNode node = root.getTreeNode((String) prop.get("Id"), 16);
            if (node != null) {
                checked.add(node);
            }
        }
        TreeView tree = getControl(TREE_VIEW);
        tree.addNode(root);
        tree.checkNodes(checked);
        // Kept in the page cache so later events of this page can rebuild the tree.
        getPageCache().put("fieldTree", SerializationUtils.toJsonString(root));
        // The checked ids are read back from the tree after checking, not copied from
        // checkNodeIds.
        getPageCache().put("checkNodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }
}
