// Stand-in for the platform's tree control: the node it focuses is recorded on the view.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    public void focusNode(TreeNode node) {
        view.record("focusNode", "key", key, "id", node.getId());
    }
}
