package kd.bos.designer.tree;

import java.util.List;
import java.util.Map;

import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

/**
 * The field tree of a bill list's client rules: the list under its root control, with one leaf per
 * list column, id = the column's list field id, text = "Name(field id)".
 */
public class BillListRuleTreeProcessor implements IRuleTreeProcessor {

    @Override
    public TreeNode initTree(IFormView view) {
        // The first item is the list's root control. Null items leave an empty root node.
        List<Map<String, Object>> items = new PropertyEditHelper().getFormMeta(view);
        TreeNode root = new TreeNode();
        for (int i = 0; items != null && i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            // The root comes from the first item whatever its type. Columns are taken only from
            // later items.
            if (i == 0) {
                root = new TreeNode(null, (String) item.get("Id"), String.valueOf(item.get("Name")));
            } else if ("ListColumnAp".equals(item.get("_Type_")) && item.get("ListFieldId") != null) {
                String fieldId = (String) item.get("ListFieldId");
                // Without a Name the Key is used. The Name object is printed via toString, giving
                // e.g. "Qty(qty)".
                Object name = item.get("Name") == null ? item.get("Key") : item.get("Name");
                root.addChild(new TreeNode(root.getId(), fieldId, name + "(" + fieldId + ")"));
            }
        }
        return root;
    }
}
