// Stand-in for the platform's base data group reader: the rows of a group table (kept in the data store) and their tree.
package kd.bos.basedata.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.MemoryStore;

public class BasedataGroupManager {

    /** The rows of the group table: id, number, name and parent of each group. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getTableData(String tableName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().query(tableName, null)) {
            rows.add((Map<String, Object>) MemoryStore.toMap(row));
        }
        return rows;
    }

    /** The group tree under a root with id "0": each group below the one its parent names. */
    public static TreeNode getTreeNode(List<Map<String, Object>> rows) {
        TreeNode root = new TreeNode("", "0", "全部");
        addChildren(root, rows);
        return root;
    }

    private static void addChildren(TreeNode node, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            if (node.getId().equals(String.valueOf(row.get("parentid")))) {
                TreeNode child = new TreeNode(node.getId(), String.valueOf(row.get("id")), String.valueOf(row.get("name")));
                node.addChild(child);
                addChildren(child, rows);
            }
        }
    }
}
