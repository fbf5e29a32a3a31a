// Stand-in for the platform's tree node: id, parent id, text, children, open and expanded flags and
// data, sent to tree controls as JSON.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private boolean isOpened;
    private boolean disabled;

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
        setData(data);
    }

    /** A tree from nested maps: each map's id and name keys give a node (its data is the map), its items key the children. */
    public static TreeNode Parse(String parentId, Map<String, Object> map, String idKey, String nameKey, String itemsKey) {
        Object id = map.get(idKey);
        TreeNode node = new TreeNode(parentId, id == null ? null : String.valueOf(id), (String) map.get(nameKey));
        node.setData(map);
        Object items = map.get(itemsKey);
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) item;
                node.addChild(Parse(node.getId(), child, idKey, nameKey, itemsKey));
            }
        }
        return node;
    }

    /** This node or a descendant with the id, searched to the given depth; null when none. */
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

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    /** Map data is kept as a LinkedHashMap, as the platform reads it back from JSON. */
    @SuppressWarnings("unchecked")
    public void setData(Object data) {
        this.data = data instanceof Map ? new LinkedHashMap<>((Map<String, Object>) data) : data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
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

    private boolean expend;

    public boolean isIsOpened() {
        return isOpened;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
