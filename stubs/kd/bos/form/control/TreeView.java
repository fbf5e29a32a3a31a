// Stand-in for the platform's tree control: the nodes sent to it and the focused node are recorded.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    public void deleteAllNodes() {
        view.record("deleteAllNodes", "key", key);
    }

    public void addNode(TreeNode node) {
        view.record("addNode", "key", key, "node", node.getId());
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        view.record("focusNode", "key", key, "node", node.getId());
    }

    /** What the client holds of the tree: the focused node. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
