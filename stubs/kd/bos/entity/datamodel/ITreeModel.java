// Stand-in for the platform's tree model of a tree list: the root node and the current node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** Asks the plug-ins for the children of a node again and puts them below it. */
    void refreshNode(Object nodeId);
}
