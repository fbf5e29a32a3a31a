package kd.bos.designer.property.formruleactiontypes;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

/**
 * Searches the field tree of a rule editor (control "treeviewap") for a text: the first node whose
 * text holds it, ignoring case, gets the focus. A blank text or no match leaves the focus as it is.
 */
public class FieldTreeSearchUtil {
    private static final String TREE_VIEW = "treeviewap";

    private FieldTreeSearchUtil() {
    }

    public static void doSearch(String text, TreeNode root, IFormView view) {
        // The text is trimmed and lower-cased once; node texts are lower-cased per comparison.
        TreeNode found = StringUtils.isBlank(text) || root == null ? null : find(root, text.trim().toLowerCase());
        if (found != null) {
            TreeView tree = view.getControl(TREE_VIEW);
            tree.focusNode(found);
        }
    }

    private static TreeNode find(TreeNode node, String text) {
        // Depth-first: a node is tested before its children, so a matching parent wins over
        // matching descendants.
        if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
            return node;
        }
        // A null children list ends this branch of the search.
        for (int i = 0; node.getChildren() != null && i < node.getChildren().size(); i++) {
            TreeNode found = find(node.getChildren().get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
