package kd.bos.designer.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

/**
 * Builds the field tree that a rule condition editor offers, from the editor view's parameters.
 */
public interface IRuleTreeProcessor {
    /**
     * Called with the editor's view; returns the tree's root node.
     */
    TreeNode initTree(IFormView view);
}
