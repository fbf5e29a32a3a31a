/*
 * Exercises the query-source designer through QueryFixture. It runs a JSON script that names the
 * form and its params, optional store rows, SQL and context, and a list of UI actions. Each test
 * then reads the active view's model, the calls recorded by Forms.shown and Forms.last, or the
 * metadata saved through MetadataDao and MemoryStore. Tests that open Q1 expect a stored query
 * whose joined entity has alias b, relation R1 and condition C1. DESIGNER and Q1 carry their
 * trailing comma, while DESIGN is an action list without one and is joined with commas on both
 * sides.
 */
package kd.bos.designer.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryDynSourcePlugInTest {
    /**
     * Script fragment that opens the designer form itself; params and actions follow it.
     */
    private static final String DESIGNER = "'form':'cts_querydynsource',";
    /**
     * Params that open the stored query Q1 (number q1) in app A1 and unit U1.
     */
    private static final String Q1 = "'params':{'queryEntityId':'Q1','queryEntityNumber':'q1','currentBizAppId':'A1','currentUnitId':'U1'},";
    /** A new query on bd_main under alias m joined to bd_b (m.id = bd_b.mainid), with fields, a sort, a condition and a plug-in. */
    private static final String DESIGN = "['setValue','number','q_orders'],['setValue','name','Orders'],['setValue','mainentityname','bd_main'],"
            + "['setValue','mainentityalias','m'],['setValue','editentityaliasname','m'],"
            + "['itemClick','advcontoolbarentity','btnimportentity'],['pickRows',['bd_b']],['tabSelect','tabap','tabqueryrelation'],"
            + "['itemClick','advcontoolbarrelation','btnqueryrelationaddnew'],['setValue','parententityalias','m'],"
            + "['setValue','childentityalias','bd_b'],['itemClick','advcontoolbarrelationdata','btnrelationdataaddnew'],"
            + "['setValue','relaconditiontype','='],['click','relaparentdisplayname'],['closedCallBack','relaparententityprop','bd_main.id'],"
            + "['click','relachilddisplayname'],['closedCallBack','relachildentityprop','bd_b.mainid'],"
            + "['itemClick','advcontoolbarselectfield','btnqueryfieldimport'],['closedCallBack','btnqueryfieldimport','m.billno,bd_b.code'],"
            + "['itemClick','advcontoolbarsortfield','btnsortfieldimport'],['closedCallBack','btnsortfieldimport','m.billno'],"
            + "['itemClick','advcontoolbarcondition','btnconditionaddnew'],['cellClick','queryconditionentry','conditionfield',0],"
            + "['closedCallBack','conditionfield','m.amount'],['setValue','conditiontype','>'],['setValue','conditionvalue','100'],"
            + "['setValue','conditionlogiccondition','or'],['itemClick','advcontoolbarplugin','btnpluginaddnew'],['setValue','pluginname','kd.demo.Plugin']";

    /**
     * Reads one field from every row of an entry through getString, so non-string values come back
     * as strings, and an empty entry gives an empty list.
     */
    private static List<Object> column(IDataModel model, String entry, String field) {
        Object[] values = model.getEntryEntity(entry).stream().map(r -> r.getString(field)).toArray();
        return Arrays.asList(values);
    }

    @Test
    public void loadFillsTheHeaderTheGridsAndTheJoinConditions() throws Exception {
        // Number and group come from the Q1 params, and join rows are read after the relation tab
        // is selected; main-entity properties appear without a prefix (id, billno), while the
        // joined entity's keep b.
        QueryFixture.run("{" + DESIGNER + Q1 + "'actions':[['tabSelect','tabap','tabqueryrelation']]}");
        IDataModel model = QueryFixture.active().getModel();
        assertEquals("q1", model.getValue("number"));
        assertEquals("U1", model.getValue("group"));
        assertEquals(Collections.singletonList("b"), column(model, "queryentityentry", "entityalias"));
        assertEquals(Collections.singletonList("R1"), column(model, "queryrelationenrtry", "querysourcejoinrelationid"));
        DynamicObject condition = model.getEntryEntity("queryrelaconditionentry").get(0);
        assertEquals(Arrays.asList("C1", "id", "b.mainid"), Arrays.asList(condition.getString("qsconditionrowid"),
                condition.getString("relaparententityprop"), condition.getString("relachildentityprop")));
        assertEquals(Arrays.asList("billno", "b.code"), column(model, "queryselectfieldsentry", "selectfieldalias"));
    }

    @Test
    public void theSelectFieldDeleteButtonDeletesTheSelectedRow() throws Exception {
        // Row 1 is selected first, so the delete button removes b.code and keeps billno.
        QueryFixture.run("{" + DESIGNER + Q1 + "'actions':[['rowClick','queryselectfieldsentry',1],"
                + "['itemClick','advcontoolbarselectfield','btnqueryfielddelete']]}");
        assertEquals(Collections.singletonList("billno"), column(QueryFixture.active().getModel(), "queryselectfieldsentry", "selectfieldalias"));
    }

    @Test
    public void designSaveAndReopenKeepTheContent() throws Exception {
        // Starts from the list form: pick app A1 in the tree, open a new designer, apply DESIGN,
        // save, and close the designer with a null callback. It then reopens row 1 through its
        // number hyperlink and shows the relation tab.
        QueryFixture.run("{'form':'cts_querydynsourcelist','actions':[['treeNodeClick','treeview','A1'],['itemClick','toolbarap','tblnew'],"
                + DESIGN + ",['itemClick','toolbarap','barsave'],['closedCallBack','tblnew',null],['hyperlink','number',1],"
                + "['tabSelect','tabap','tabqueryrelation']]}");
        assertEquals("保存成功。", Forms.last("showSuccessNotification").get("text"));
        IDataModel model = QueryFixture.active().getModel();
        assertEquals("Orders", model.getValue("name").toString());
        assertEquals(Collections.singletonList("bd_b"), column(model, "queryentityentry", "entitynumber"));
        // After reload, the picked parent property bd_main.id shows as id, and the select field
        // m.billno shows as billno, while the sort field keeps m.billno and the child property
        // keeps bd_b.
        assertEquals(Arrays.asList("m", "bd_b"), Arrays.asList(model.getValue("parententityalias", 0), model.getValue("childentityalias", 0)));
        assertEquals(Arrays.asList("id", "=", "bd_b.mainid"), Arrays.asList(model.getValue("relaparententityprop", 0),
                model.getValue("relaconditiontype", 0), model.getValue("relachildentityprop", 0)));
        assertEquals(Arrays.asList("billno", "bd_b.code"), column(model, "queryselectfieldsentry", "selectfieldalias"));
        assertEquals(Collections.singletonList("m.billno"), column(model, "querysortfieldentry", "sortfieldalias"));
        assertEquals(Arrays.asList("m.amount", ">", "100"), Arrays.asList(model.getEntryEntity("queryconditionentry").get(0)
                .getString("conditionfield"), model.getValue("conditiontype", 0), model.getEntryEntity("queryconditionentry").get(0).getString("conditionvalue")));
        assertEquals("or", model.getValue("conditionlogiccondition", 0));
        assertEquals(Collections.singletonList("kd.demo.Plugin"), column(model, "querypluginentry", "pluginname"));
        // The saved entity keeps the or logic and stores the join property as mainid, without the
        // entity prefix.
        QueryEntity saved = (QueryEntity) ((EntityMetadata) MetadataDao.readMeta((String) model.getValue("id"), MetaCategory.Entity)).getRootEntity();
        assertEquals("or", saved.getWhereConditions().get(0).getLogicOp());
        assertEquals("mainid", saved.getJoinEntitys().get(0).getProperty());
        // In the saved form metadata, the third item is the toolbar's new button.
        FormMetadata form = (FormMetadata) MetadataDao.readMeta((String) model.getValue("id"), MetaCategory.Form);
        assertEquals(Arrays.asList("_toolbar_", "new"), Arrays.asList(form.getItems().get(2).getParentId(), form.getItems().get(2).getKey()));
    }

    @Test
    public void saveChecksStopASaveWithMistakes() throws Exception {
        // Each step plants one mistake: number q-1 has a hyphen, bd_b is imported twice, the
        // bd_main–bd_b relation has no condition, and the condition opens two parentheses but
        // closes one.
        QueryFixture.run("{" + DESIGNER + "'params':{'currentBizAppId':'A1'},'actions':[['setValue','number','q-1'],['setValue','name','Bad'],"
                + "['setValue','mainentityname','bd_main'],['itemClick','advcontoolbarentity','btnimportentity'],['pickRows',['bd_b']],"
                + "['itemClick','advcontoolbarentity','btnimportentity'],['pickRows',['bd_b']],"
                + "['itemClick','advcontoolbarrelation','btnqueryrelationaddnew'],['setValue','parententityalias','bd_main'],"
                + "['setValue','childentityalias','bd_b'],['itemClick','advcontoolbarcondition','btnconditionaddnew'],"
                + "['setValue','conditionleftparenthesis','(('],['setValue','conditionrightparenthesis',')'],"
                + "['itemClick','toolbarap','barsave']]}");
        Map<String, Object> message = Forms.last("showMessage");
        assertEquals("校验失败", message.get("text"));
        // The detail joins every failed check, each ending in CRLF, in this order: alias,
        // parentheses, number format, missing relation condition.
        assertEquals("“bd_b”别名重复。\r\n“关联条件实体分录”括号不匹配。\r\n编码格式不正确，只能包含字母数字和下划线。\r\n"
                + "“bd_main”、“:”、“bd_b”未设置关联条件。\r\n", message.get("detail"));
        // The failed save wrote nothing with that number to the form-meta store.
        assertTrue(MemoryStore.get().query("bos_formmeta", new QFilter[] { new QFilter("number", "=", "q-1") }).isEmpty());
    }

    @Test
    public void clearingAnEntityOrTheMainEntityIsHandled() throws Exception {
        // Clearing row 0's entity number clears its alias too; clearing the main entity then makes
        // field import stop with an error.
        QueryFixture.run("{" + DESIGNER + "'params':{'currentBizAppId':'A1'},'actions':[['setValue','mainentityname','bd_main'],"
                + "['itemClick','advcontoolbarentity','btnimportentity'],['pickRows',['bd_b']],['setValue','entitynumber',null,0],"
                + "['setValue','mainentityname',null],['itemClick','advcontoolbarselectfield','btnqueryfieldimport']]}");
        assertNull(QueryFixture.active().getModel().getValue("entityalias", 0));
        assertEquals("请选择主实体。", Forms.last("showErrorNotification").get("text"));
    }

    @Test
    public void saveRefusesABlankNumber() throws Exception {
        try {
            // A blank number ends the run with a KDException rather than a message dialog; fail()
            // catches the case where none is thrown.
            QueryFixture.run("{" + DESIGNER + "'params':{'currentBizAppId':'A1'},'actions':[['setValue','name','N'],"
                    + "['setValue','mainentityname','bd_main'],['itemClick','toolbarap','barsave']]}");
            fail();
        } catch (KDException e) {
            assertEquals("Error:编码不能为空。", e.getMessage());
        }
    }

    @Test
    public void permissionsAreEditedAndSavedOnce() throws Exception {
        // Opens the permission editor and returns item I2 from it, then the operation picker
        // returning a save operation, then saves.
        QueryFixture.run("{" + DESIGNER + Q1 + "'actions':[['itemClick','toolbarap','barpermset'],"
                + "['closedCallBack','ide_permitemsedit',{'value':[{'Id':'p2','ItemId':'I2','Index':'1'}]}],"
                + "['itemClick','toolbarap','baroperationsset'],['closedCallBack','ide_operationselect',[{'operations':{'value':"
                + "[{'_Type_':'Operation','Id':'o1','Key':'save','OperationType':'save'}]}}]],['itemClick','toolbarap','barsave']]}");
        List<Map<String, Object>> shown = Forms.shown("showForm");
        // The first form shown is the permission editor, given the QueryEntity context and the
        // current item I1; the second is the operation picker for formId q1.
        Map<String, Object> perm = (Map<String, Object>) shown.get(0).get("params");
        assertEquals("QueryEntity", ((List<List<Map<String, Object>>>) perm.get("context")).get(0).get(0).get("_TYPE_"));
        assertEquals("I1", ((List<Map<String, Object>>) perm.get("value")).get(0).get("ItemId"));
        assertEquals("q1", ((Map<String, Object>) shown.get(1).get("params")).get("formId"));
        // After the save, I2 has replaced I1 as the only permission item, and the loaded join
        // condition C1 and the joined entity's included field b.code are kept.
        QueryEntity saved = (QueryEntity) ((EntityMetadata) MetadataDao.readMeta("Q1", MetaCategory.Entity)).getRootEntity();
        assertEquals(1, saved.getPermissionItems().size());
        assertEquals("I2", saved.getPermissionItems().get(0).getItemId());
        assertEquals("save", saved.getOperations().get(0).getKey());
        assertEquals("C1", saved.getJoinRelations().get(0).getCondition().get(0).getId());
        assertEquals("b.code", saved.getJoinEntitys().get(0).getProperty("IncludeFieldNames"));
    }

    @Test
    public void permissionsNeedASavedQuery() throws Exception {
        // Without a queryEntityId, the query counts as unsaved, so no permission form opens.
        QueryFixture.run("{" + DESIGNER + "'params':{'currentBizAppId':'A1'},'actions':[['itemClick','toolbarap','barpermset']]}");
        assertEquals("请先保存查询配置。", Forms.last("showErrorNotification").get("text"));
        assertNull(Forms.last("showForm"));
    }

    @Test
    public void extendOpensTheExtensionOfAnotherDevelopersQuery() throws Exception {
        // Shared script: the designer opened from the list form, plus an extension app A1x of A1
        // owned by isv me, both in the store and in t_meta_bizapp. The action list is left open so
        // each run can append steps and close it.
        String ext = "'parent':{'form':'cts_querydynsourcelist'}," + DESIGNER + Q1
                + "'store':{'bos_devportal_bizapp':[{'id':'A1x','parentid':'A1','type':'2','isv':'me'}]},"
                + "'sql':['insert into t_meta_bizapp (fid, fmasterid, finheritpath) values (\\'A1x\\',\\'A1\\',\\'A1\\')'],"
                + "'actions':[['itemClick','toolbarap','barextend']";
        // As isv me, extending first shows the extension page with extBizAppId A1x; its successful
        // callback opens the designer in the list view for app A1x.
        QueryFixture.run("{'context':{'isv':'me'}," + ext
                + ",['closedCallBack','bos_devp_extappextpage',{'success':true,'data':{'bizpageid':'Q1','bizappid':'A1x'}}]]}");
        Map<String, Object> extPage = Forms.shown("showForm").get(0);
        assertEquals("bos_devp_extappextpage", extPage.get("formId"));
        assertEquals("A1x", ((Map<String, Object>) extPage.get("params")).get("extBizAppId"));
        Map<String, Object> opened = Forms.last("showForm");
        assertEquals(Arrays.asList("cts_querydynsourcelist", "cts_querydynsource"), Arrays.asList(opened.get("view"), opened.get("formId")));
        assertEquals("A1x", ((Map<String, Object>) opened.get("params")).get("currentBizAppId"));

        // As isv demo, the same click is refused as an attempt to extend a query of the current
        // developer.
        QueryFixture.run("{'context':{'isv':'demo'}," + ext + "]}");
        assertEquals("查询实体开发商与当前开发商为同一开发商，不支持再次扩展。", Forms.last("showErrorNotification").get("text"));
    }

    @Test
    public void copyExistingLoadsAQueryAsAReportSource() throws Exception {
        // In ReportList mode, copying Q1 and saving returns a QueryDataSource aliased Query1_rpt
        // and stores form meta q1_rpt of model type ReportQueryListModel.
        QueryFixture.run("{" + DESIGNER + "'params':{'dsType':'ReportList','bizappid':'A1','itemId':'i1'},'actions':["
                + "['itemClick','toolbarap','copyexistdatasource'],['select',['Q1']],['click','btnok'],['itemClick','toolbarap','barsave']]}");
        Map<String, Object> returned = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        assertEquals("Query1_rpt", returned.get("alias"));
        assertEquals("QueryDataSource", ((Map<String, Object>) returned.get("value")).get("_Type_"));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(MemoryStore.get().query("bos_formmeta", new QFilter[] { new QFilter("number", "=", "q1_rpt") }));
        assertEquals("ReportQueryListModel", rows.get(0).getString("modeltype"));
    }
}
