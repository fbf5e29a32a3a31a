// Stand-in for the platform's tree control: the nodes added, which are checked (a user's check of a
// node checks or unchecks it and the nodes below it, an unchecked node unchecks the nodes above it, then the
// check listeners are fired); what is sent is recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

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
        return new TreeState(checked);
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

        TreeState(List<String> checkedNodeIds) {
            this.checkedNodeIds = new ArrayList<>(checkedNodeIds);
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
