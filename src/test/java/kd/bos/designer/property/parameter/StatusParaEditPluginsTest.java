/*
 * Opens the operation, submit and audit parameter editors with a JSON context of two bill status
 * fields and one text field. The tests check how the status combos, the save-before-submit choice
 * and the data-version check follow the operation type and the user's edits. Every editor except
 * the audit one is opened as a child of an operation editor for entity E1, and that parent's list
 * of operations feeds the save combo. visible replays the recorded setVisible calls so that the
 * last call naming a key wins.
 */
package kd.bos.designer.property.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;

/** The operation, submit and audit parameter editors: status fields, save before submit, version check. */
public class StatusParaEditPluginsTest {
    /**
     * Two status fields with 2 and 1 items, plus one text field: the status-field combo lists st
     * and st2, and the text field is the only comment candidate.
     */
    private static final String STATUS = "'MetaContext':[[{'_Type_':'BillStatusField','Id':'st','Name':'Status',"
            + "'StatusItems':[{'statusname':'Saved','statuskey':'A'},{'statusname':'Submitted','statuskey':'B'}]},"
            + "{'_Type_':'BillStatusField','Id':'st2','Name':'Status 2','StatusItems':[{'statusname':'Open','statuskey':'O'}]},"
            + "{'_Type_':'TextField','Id':'c1','Name':'Comment'}]]";
    /**
     * The parent's current operation is submit; of its three operations, only the two of type save
     * are offered as save-before-submit choices.
     */
    private static final String SUBMIT_PARENT = "{'op':{'OperationType':'submit'},'Ops':[{'OperationType':'save','Name':'Save','Key':'save'},"
            + "{'OperationType':'save','Name':'Save 2','Key':'save1'},{'OperationType':'submit','Name':'Submit','Key':'submit'}]}";

    /** The editor inside the operation editor (of entity E1, with the status fields), as the designer opens them. */
    private static FormView openWithParent(String formId, String parentParams, String params) {
        // Metadata is reset and reloaded on every call, so E1 is the only entity and earlier tests
        // leave nothing behind.
        MetadataDao.reset();
        MetadataDao.load(Arrays.asList(JSON.parseObject("{'_Type_':'EntityMetadata','Id':'E1','Items':[{'_Type_':'BillEntity','Id':'E1'}]}")));
        JSONObject parentJson = JSON.parseObject(parentParams);
        JSONArray context = JSON.parseObject("{" + STATUS + "}").getJSONArray("MetaContext");
        // The bill entity E1 is put first in the first context list, ahead of the status and text
        // fields.
        context.getJSONArray(0).add(0, JSON.parseObject("{'_Type_':'BillEntity','Id':'E1','Name':'Bill'}"));
        parentJson.put("MetaContext", context);
        parentJson.put("entityId", "E1");
        parentJson.put("modelType", "BillFormModel");
        // The parent must be opened first, because the child editor is opened under it.
        FormView parent = Forms.open("OperationEditPlugin", parentJson.toJSONString());
        return Forms.open(formId, params, parent);
    }

    @SuppressWarnings("unchecked")
    private static boolean visible(String key) {
        // A key with no setVisible call counts as visible; otherwise the last call naming it
        // decides, so hidden then shown gives true.
        boolean visible = true;
        for (Map<String, Object> m : Forms.shown("setVisible")) {
            if (((List<String>) m.get("keys")).contains(key)) {
                visible = (Boolean) m.get("visible");
            }
        }
        return visible;
    }

    @Test
    public void operationParaSwitchesStatusListsWithTheField() {
        IDataModel model = openWithParent("OperationParaEditPlugin", "{}", "{" + STATUS + ",'OpType':'audit'}").getModel();
        // Forms.comboValues gives the values last set into the named combo.
        assertEquals(Arrays.asList("st", "st2"), Forms.comboValues("OperateStatusField"));
        // With no saved parameter, the status defaults to the first item of the first status
        // field, A.
        assertEquals("A", model.getValue("OperateStatus"));
        // Choosing st2 refills the status combo with its single item and selects it, O.
        model.setValue("operatestatusfield", "st2");
        assertEquals(Arrays.asList("O"), Forms.comboValues("OperateStatus"));
        assertEquals("O", model.getValue("OperateStatus"));
        // For audit, the version check is off and the save panel is hidden.
        assertEquals(false, model.getValue("checkdataversion"));
        assertEquals(false, visible("issavepanel"));
    }

    @Test
    public void submitFallsBackToFirstSaveOperation() {
        // save9 names no save operation of the parent, so the editor falls back to the first one,
        // save, and turns issave on.
        IDataModel model = openWithParent("OperationParaEditPlugin", SUBMIT_PARENT,
                "{" + STATUS + ",'OpType':'submit','Parameter':{'SaveOpSetting':{'key':'save9'},'CheckDataVersion':true}}").getModel();
        assertEquals(Arrays.asList("save", "save1"), Forms.comboValues("saveop"));
        assertEquals(true, model.getValue("issave"));
        assertEquals("save", model.getValue("saveop"));
        assertTrue(visible("saveop"));
        assertEquals(true, model.getValue("checkdataversion"));
        // Unticking issave hides the save combo again.
        model.setValue("issave", false);
        assertEquals(false, visible("saveop"));
    }

    @Test
    public void submitParamKeepsAValidSaveKeyAndHidesVersionCheckForOtherTypes() {
        // save1 exists, so it is kept while isSave is false and still kept after issave is turned
        // on.
        IDataModel model = openWithParent("SubmitParamEditPlugin", SUBMIT_PARENT,
                "{" + STATUS + ",'OpType':'unaudit','Parameter':{'SaveOpSetting':{'key':'save1','isSave':false}}}").getModel();
        assertEquals(false, model.getValue("issave"));
        assertEquals("save1", model.getValue("saveop"));
        assertEquals(false, visible("saveop"));
        model.setValue("issave", true);
        assertEquals("save1", model.getValue("saveop"));
        assertTrue(visible("saveop"));
        // For unaudit the version check is hidden, whereas for submit in the test above it stays
        // true.
        assertEquals(false, visible("checkdataversion"));
    }

    @Test
    public void auditParaFillsStatusAndCommentFields() {
        // Audit is opened alone with no parent; Value B selects the second status of the first
        // field.
        IDataModel model = Forms.open("AuditParaEditPlugin", "{" + STATUS + ",'OpType':'audit','Parameter':{'Value':'B'}}").getModel();
        assertEquals("st", model.getValue("AuditStatusField"));
        assertEquals("B", model.getValue("AuditStatus"));
        // Only the text field is a comment candidate, and that single candidate is selected.
        assertEquals(Arrays.asList("c1"), Forms.comboValues("AuditCommentField"));
        assertEquals("c1", model.getValue("AuditCommentField"));
        model.setValue("AuditStatusField", "st2");
        assertEquals("O", model.getValue("AuditStatus"));
    }

    @Test
    public void auditParaWithoutContextLeavesFormEmpty() {
        // With no context and a save operation, nothing is filled, no combo items are set and no
        // visibility is changed.
        IDataModel model = Forms.open("AuditParaEditPlugin", "{'OpType':'save'}").getModel();
        assertEquals("", model.getValue("AuditStatusField"));
        assertEquals(Collections.emptyList(), Forms.shown("setComboItems"));
        assertEquals(Collections.emptyList(), Forms.shown("setVisible"));
    }
}
