// Stand-in for the platform's tree control: its nodes, focused and checked nodes; user clicks and checks fire its
// listeners (a user's click on a node focuses it; a user's check of a node checks or unchecks it and the nodes below
// it, an unchecked node unchecks the nodes above it); what is sent is recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        view.record("addNode", "key", key, "node", com.alibaba.fastjson.JSON.toJSON(node));
    }

    /** Sends a node anew (with its children) in place of the root with its id (added when there is none); checks of nodes gone go. */
    public void updateNode(TreeNode node) {
        int at = roots.size();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).getId() != null && roots.get(i).getId().equals(node.getId())) {
                roots.remove(i);
                at = i;
            }
        }
        roots.add(Math.min(at, roots.size()), node);
        state.checked.removeIf(id -> roots.stream().allMatch(r -> r.getTreeNode(id, Integer.MAX_VALUE) == null));
        view.record("updateNode", "key", key, "node", com.alibaba.fastjson.JSON.toJSON(node));
    }

    public void expand(String nodeId) {
        view.record("expand", "key", key, "nodeId", nodeId);
    }

    public void deleteNode(String nodeId) {
        for (TreeNode root : roots) {
            remove(root, nodeId);
        }
        roots.removeIf(r -> nodeId.equals(r.getId()));
        view.record("deleteNode", "key", key, "nodeId", nodeId);
    }

    private static void remove(TreeNode node, String nodeId) {
        if (node.getChildren() != null) {
            node.getChildren().removeIf(c -> nodeId.equals(c.getId()));
            node.getChildren().forEach(c -> remove(c, nodeId));
        }
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node.getId();
        view.record("focusNode", "key", key, "nodeId", node.getId());
    }

    public void checkNode(TreeNode node) {
        checkNodes(Collections.singletonList(node));
    }

    public void checkNodes(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        nodes.forEach(n -> ids.add(n.getId()));
        ids.removeAll(state.checked);
        state.checked.addAll(ids);
        view.record("checkNodes", "key", key, "nodeIds", ids);
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(this::uncheck);
        view.record("uncheckNodes", "key", key, "nodeIds", nodeIds);
    }

    private void uncheck(String nodeId) {
        state.checked.remove(nodeId);
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null && node.getParentid() != null && state.checked.contains(node.getParentid())) {
                uncheck(node.getParentid());
            }
        }
    }

    public void setMulti(boolean multi) {
        view.record("setMulti", "key", key, "multi", multi);
    }

    public void deleteAllNodes() {
        roots.clear();
        view.record("deleteAllNodes", "key", key);
    }

    public void uncheckNode(String nodeId) {
        uncheckNodes(java.util.Collections.singletonList(nodeId));
    }

    public TreeState getTreeState() {
        return state;
    }

    private TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null) {
                return node;
            }
        }
        throw new IllegalArgumentException("no node " + nodeId + " in tree " + key);
    }

    /** A user's click (or double click) on a node: it gets the focus, then the listeners hear it. */
    public void fireNodeClick(String nodeId, boolean dbl) {
        TreeNode node = find(nodeId);
        state.focusNodeId = nodeId;
        for (TreeNodeClickListener l : clickListeners) {
            l.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
            if (dbl) {
                l.treeNodeDoubleClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
            }
        }
    }

    /** A user checks or unchecks a node's box: it and the nodes below it. */
    public void fireNodeCheck(String nodeId, boolean checked) {
        TreeNode node = find(nodeId);
        mark(node, checked);
        for (TreeNodeCheckListener l : checkListeners) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, node.getParentid(), nodeId, checked));
        }
    }

    public void fireTreeNodeCheck(String nodeId, boolean check) {
        fireNodeCheck(nodeId, check);
    }

    private void mark(TreeNode node, boolean check) {
        if (!check) {
            uncheck(node.getId());
        } else if (!state.checked.contains(node.getId())) {
            state.checked.add(node.getId());
        }
        for (TreeNode child : node.getChildren() == null ? Collections.<TreeNode>emptyList() : node.getChildren()) {
            mark(child, check);
        }
    }

    /** What the client holds of the tree: the focused node and the checked ones. */
    public class TreeState {
        private String focusNodeId;
        private final List<String> checked = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        /** The focused node as the client sends it (id, parentid, text), or null. */
        public java.util.Map<String, Object> getFocusNode() {
            if (focusNodeId == null) {
                return null;
            }
            TreeNode n = find(focusNodeId);
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("id", n.getId());
            m.put("parentid", n.getParentid());
            m.put("text", n.getText());
            return m;
        }

        /** The nodes selected in a multi-select tree: the checked ones. */
        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checked);
        }

        /** The checked nodes as the client gives them: id, parent id and text. */
        public List<java.util.Map<String, Object>> getCheckedNodes() {
            List<java.util.Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = find(id);
                java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
                m.put("id", n.getId());
                m.put("parentid", n.getParentid());
                m.put("text", n.getText());
                if (n.getChildren() != null && !n.getChildren().isEmpty()) {
                    m.put("isParent", true);
                }
                nodes.add(m);
            }
            return nodes;
        }
    }
}
