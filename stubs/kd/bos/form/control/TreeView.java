// Stand-in for the platform's tree control: the nodes added, which are checked (a user's check of a
// node checks or unchecks it and the nodes below it, an unchecked node unchecks the nodes above it, then the
// check listeners are fired), and the focused node (a user's click on a node focuses it, then fires the click
// listeners); what is sent is recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private TreeNode focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's click (or double click) on a node: it gets the focus, then the listeners hear it. */
    public void fireNodeClick(String nodeId, boolean dbl) {
        focus = find(nodeId);
        for (TreeNodeClickListener l : clickListeners) {
            l.treeNodeClick(new TreeNodeEvent(this, focus.getParentid(), nodeId));
            if (dbl) {
                l.treeNodeDoubleClick(new TreeNodeEvent(this, focus.getParentid(), nodeId));
            }
        }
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

    public void checkNode(TreeNode node) {
        checkNodes(Collections.singletonList(node));
    }

    /** Sends a node anew (with its children) in place of the node with its id. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
            }
        }
        view.record("updateNode", "key", key, "node", node.getId());
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        view.record("addNode", "key", key, "node", node.getId());
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            if (!checked.contains(n.getId())) {
                checked.add(n.getId());
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(this::uncheck);
    }

    private void uncheck(String nodeId) {
        checked.remove(nodeId);
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null && node.getParentid() != null && checked.contains(node.getParentid())) {
                uncheck(node.getParentid());
            }
        }
    }

    public void setMulti(boolean multi) {
        view.record("setMulti", "key", key, "multi", multi);
    }

    public TreeState getTreeState() {
        return new TreeState(checked, focus);
    }

    /** A user checks or unchecks a node: it and the nodes below it. */
    public void fireTreeNodeCheck(String nodeId, boolean check) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null) {
                mark(node, check);
            }
        }
        for (TreeNodeCheckListener l : checkListeners) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, check));
        }
    }

    private void mark(TreeNode node, boolean check) {
        if (!check) {
            uncheck(node.getId());
        } else if (!checked.contains(node.getId())) {
            checked.add(node.getId());
        }
        for (TreeNode child : node.getChildren() == null ? Collections.<TreeNode>emptyList() : node.getChildren()) {
            mark(child, check);
        }
    }

    /** What the tree shows: the checked node ids. */
    public static class TreeState {
        private final List<String> checkedNodeIds;

        private Map<String, Object> focusNode;

        TreeState(List<String> checkedNodeIds) {
            this.checkedNodeIds = new ArrayList<>(checkedNodeIds);
        }

        TreeState(List<String> checkedNodeIds, TreeNode focus) {
            this(checkedNodeIds);
            if (focus != null) {
                focusNode = new LinkedHashMap<>();
                focusNode.put("id", focus.getId());
                focusNode.put("parentid", focus.getParentid());
                focusNode.put("text", focus.getText());
            }
        }

        /** The focused node as the client sends it (id, parentid, text), or null. */
        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        /** The nodes selected in a multi-select tree: the checked ones. */
        public List<String> getSelectedNodeId() {
            return checkedNodeIds;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
