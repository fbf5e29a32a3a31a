/*
 * Runs the query list form over the query fixture and checks its cloud and app tree, the rows it
 * loads, and its new, edit, delete and pick actions through the calls recorded in Forms. Each test
 * runs one script, and the script's top-level keys replace the fixture's keys of the same name
 * before the actions run. rows reads the ids the list loaded last.
 */
package kd.bos.designer.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class QueryTreeListPluginTest {
    /**
     * Prefix naming the list form, spliced in as the first key of each script.
     */
    private static final String LIST = "'form':'cts_querydynsourcelist',";

    @SuppressWarnings("unchecked")
    private static List<Object> rows() {
        return (List<Object>) Forms.last("listRows").get("rows");
    }

    @Test
    public void browseShowsEnabledAppsUnderTheirCloudsAndFiltersByNode() throws Exception {
        QueryFixture.run("{" + LIST + "'actions':[]}");
        TreeNode root = (TreeNode) Forms.last("tree").get("root");
        assertEquals("全部", root.getText());
        assertEquals(1, root.getChildren().size()); // C2 has no app, A2 is disabled
        assertEquals("A1", root.getChildren().get(0).getChildren().get(0).getId());
        assertEquals(Collections.singletonList("Q1"), rows()); // no bill forms, no query of a disabled app

        // This store replaces the fixture's store; clicking cloud C1 limits the list to its app
        // A1, so Q9 of app A9 is left out.
        QueryFixture.run("{" + LIST + "'store':{'bos_devportal_bizcloud':[{'id':'C1','name':'Cloud1'}],"
                + "'bos_devportal_bizapp':[{'id':'A1','bizcloud':'C1','masterid':''},{'id':'A9','bizcloud':'C9','masterid':''}],"
                + "'bos_formmeta':[{'id':'Q1','modeltype':'QueryListModel','bizappid':'A1'},{'id':'Q9','modeltype':'QueryListModel','bizappid':'A9'}]},"
                + "'actions':[['treeNodeClick','treeview','C1']]}");
        assertEquals(Collections.singletonList("Q1"), rows());
    }

    @Test
    public void newOpensTheDesignerOnlyOnAnAppNodeAndRefreshesWhenItCloses() throws Exception {
        // tblnew on a cloud node only shows a tip; on app node A1 it opens the designer for that
        // app, and the close callback reloads the list.
        QueryFixture.run("{" + LIST + "'actions':[['treeNodeClick','treeview','C1'],['itemClick','toolbarap','tblnew'],"
                + "['treeNodeClick','treeview','A1'],['itemClick','toolbarap','tblnew'],['closedCallBack','tblnew',null]]}");
        assertEquals("请先选择左树业务云下的应用节点。", Forms.shown("showTipNotification").get(0).get("text"));
        // Only the second tblnew showed a form.
        assertEquals(1, Forms.shown("showForm").size());
        assertEquals(Collections.singletonMap("currentBizAppId", "A1"), Forms.last("showForm").get("params"));
        assertEquals("cts_querydynsourcelist", Forms.last("listRows").get("view"));
    }

    @Test
    public void hyperlinkOpensTheQueryForEdit() throws Exception {
        // The escaped quotes become plain quotes in the SQL; these rows tie Q1 to app A1 and unit
        // U2, which the edit parameters pass on.
        QueryFixture.run("{" + LIST + "'sql':['insert into t_meta_formdesign (fid, fbizappid) values (\\'Q1\\',\\'A1\\')',"
                + "'insert into t_meta_bizunitrelform (fformid, fbizappid, fbizunitid) values (\\'Q1\\',\\'A1\\',\\'U2\\')'],"
                + "'actions':[['hyperlink','number',0]]}");
        Map<String, Object> params = (Map<String, Object>) Forms.last("showForm").get("params");
        assertEquals(Arrays.asList("q1", "Q1", "A1", "U2"), Arrays.asList(params.get("queryEntityNumber"),
                params.get("queryEntityId"), params.get("currentBizAppId"), params.get("currentUnitId")));
        assertEquals("Query1", QueryFixture.active().getModel().getValue("name").toString());
    }

    @Test
    public void deleteRemovesTheFocusedQueryAfterTheConfirm() throws Exception {
        // Delete asks first; the Yes answer to deleteQueryConfig removes the metadata, reloads an
        // empty list and clears the selection.
        QueryFixture.run("{" + LIST + "'actions':[['select',['Q1']],['itemClick','toolbarap','tbldel'],"
                + "['confirm','deleteQueryConfig','Yes']]}");
        assertEquals("deleteQueryConfig", Forms.last("showConfirm").get("callbackId"));
        assertEquals(Collections.emptyList(), rows());
        assertNull(MetadataDao.readMeta("Q1", MetaCategory.Form));
        assertEquals("clearSelection", Forms.shown("clearSelection").get(0).get("do"));
    }

    @Test
    public void pickReturnsTheQueryToTheEditedProperty() throws Exception {
        // In pick mode, with selectaction FieldEdit, OK returns the selected query's id and name
        // together with the passed itemId to the parent, then closes.
        QueryFixture.run("{" + LIST + "'params':{'selectaction':'FieldEdit','itemId':'i1','metaType':'m','propertyName':'p',"
                + "'value':'old'},'actions':[['select',['Q1']],['click','btnok']]}");
        Map<String, Object> picked = ((List<Map<String, Object>>) Forms.last("returnDataToParent").get("data")).get(0);
        assertEquals("Q1", picked.get("value"));
        assertEquals("Query1", picked.get("alias"));
        assertEquals("i1", picked.get("itemId"));
        assertEquals("close", Forms.last("close").get("do"));
    }
}
