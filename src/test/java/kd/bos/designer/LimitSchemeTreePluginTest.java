/*
 * Tests the limit-scheme tree list. open() starts a session with clouds, apps and schemes in the
 * store. It then empties the database and writes app rows and localized runtime names on the meta
 * route before opening the list by its plugin id. The first test reads the tree built from those
 * sources and refreshes one cloud node. The second test clicks nodes and checks which scheme ids
 * the list shows and which parameters a new scheme form receives.
 */
package kd.bos.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.TreeListView;

/** The limit-scheme tree: clouds over their apps; a node filters the schemes and is passed to a new scheme. */
public class LimitSchemeTreePluginTest {
    /**
     * App A2 has type '1' and does not appear under Cloud1 in the tree test below, while A3 has
     * type '0' and masterid A1. Schemes 1, 2 and 3 point at entities of apps A1, A3 and B1.
     */
    private static final String STORE = "{'bos_devportal_bizcloud':[{'id':'C1','name':'Cloud1'},{'id':'C2','name':'Cloud2'}],"
            + "'bos_devportal_bizapp':[{'id':'A1','number':'tk_a1','name':'App1','type':'0','bizcloud':{'id':'C1'},'masterid':'A1'},"
            + "{'id':'A2','number':'tk_lib','name':'Lib','type':'1','bizcloud':{'id':'C1'},'masterid':'A2'},"
            + "{'id':'A3','number':'tk_a3','name':'App3','type':'0','bizcloud':{'id':'C1'},'masterid':'A1'},"
            + "{'id':'B1','number':'tk_b1','name':'AppB','type':'0','bizcloud':{'id':'C2'},'masterid':'B1'}],"
            + "'bos_limitscheme':[{'id':1,'entitynumber':{'id':'E1','bizappid':'A1'}},{'id':2,'entitynumber':{'id':'E3','bizappid':'A3'}},"
            + "{'id':3,'entitynumber':{'id':'E4','bizappid':'B1'}}]}";

    private static TreeListView open() {
        Session.start("{}", STORE);
        // DB.reset runs before the inserts so that rows written by an earlier test cannot add
        // duplicate app or name rows.
        DB.reset();
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber) values ('A1', 'tk_a1')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber) values ('A3', 'tk_a3')");
        // A1 has a database name only for zh_CN and A3 only for en_US. The tree shows 应用1 for A1
        // but the store name App3 for A3, so the en_US row is not used.
        DB.execute(DBRoute.meta, "insert into t_meta_appruntime_l (fappid, flocaleid, fname) values ('tk_a1', 'zh_CN', '应用1')");
        DB.execute(DBRoute.meta, "insert into t_meta_appruntime_l (fappid, flocaleid, fname) values ('tk_a3', 'en_US', 'App three')");
        return (TreeListView) Session.open("LimitSchemeTreePlugin", null);
    }

    @Test
    public void treeShowsCloudsOverTheirAppsInTheUsersLanguage() {
        TreeListView view = open();
        TreeNode root = view.getTreeModel().getRoot();
        // Node "0" is the tree root and is the current node right after opening.
        assertEquals("0", view.getTreeModel().getCurrentNodeId());
        TreeNode cloud = root.getChildren().get(0);
        assertEquals("Cloud1", cloud.getText());
        assertEquals("[应用1, App3]", Arrays.toString(cloud.getChildren().stream().map(TreeNode::getText).toArray()));
        // The last setVisible record names the new, edit and delete buttons together.
        assertEquals(Arrays.asList("btnnew", "btnedit", "btndel"), Forms.last("setVisible").get("keys"));
        view.refreshNode("C2");
        // The greedy regex keeps the last "id" value in the serialized children, so this checks
        // that B1 is the final id sent for node C2.
        assertEquals("B1", JSON.toJSONString(Forms.last("refreshNode").get("children")).replaceAll(".*\"id\":\"(\\w+)\".*", "$1"));
    }

    @Test
    public void nodeFiltersTheSchemesAndIsPassedToANewScheme() {
        TreeListView view = open();
        view.treeNodeClick("C1");
        // C1 covers schemes 1 and 2, whose apps A1 and A3 are in that cloud. Scheme 3 of C2's app
        // B1 is left out.
        assertEquals(Arrays.asList(1, 2), Forms.last("listRows").get("rows"));
        view.treeNodeClick("A1");
        // A1 also lists scheme 2, because scheme 2's app A3 has masterid A1.
        assertEquals(Arrays.asList(1, 2), Forms.last("listRows").get("rows"));
        view.treeNodeClick("B1");
        assertEquals(Arrays.asList(3), Forms.last("listRows").get("rows"));
        view.invokeOperation("new");
        // A new scheme opened while B1 is selected receives B1 as treeRootNodeId. The last combo
        // fill comes from the bos_limitscheme view, so the new form did open.
        assertEquals("B1", ((Map<?, ?>) Forms.last("showForm").get("params")).get("treeRootNodeId"));
        assertEquals("bos_limitscheme", Forms.last("setComboItems").get("view"));
        view.treeNodeClick("0");
        assertEquals(Arrays.asList(1, 2, 3), Forms.last("listRows").get("rows"));
        view.invokeOperation("new");
        // With the root node selected, the new form receives no treeRootNodeId key at all.
        assertFalse(((Map<?, ?>) Forms.last("showForm").get("params")).containsKey("treeRootNodeId"));
    }
}
