// Stand-in for the platform's tree node: id, parent id, text and children, sent to tree controls as JSON.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean disabled;
    private Object data;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /** A node with its data; whether it is a parent shows in its children. */
    public TreeNode(String parentid, String id, String text, boolean isParent, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    /** A tree from nested maps: idKey, textKey, and the child maps under itemsKey. */
    public static TreeNode Parse(String parentId, Map<String, Object> map, String idKey, String textKey, String itemsKey) {
        TreeNode node = new TreeNode(parentId, String.valueOf(map.get(idKey)), (String) map.get(textKey));
        Object items = map.get(itemsKey);
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) item;
                node.addChild(Parse(node.id, child, idKey, textKey, itemsKey));
            }
        }
        return node;
    }

    /** This node or a node below it, at most depth levels down, with this id; null when none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        for (int i = 0; depth > 0 && children != null && i < children.size(); i++) {
            TreeNode found = children.get(i).getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
