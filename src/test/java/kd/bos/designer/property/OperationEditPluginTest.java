/*
 * Tests the operation editor for bill bill1. open loads extension entity E1 (Isv demo, parent E0)
 * with the given operation metadata, base E0 whose operation o2 has permission item P1, and form
 * F1. It then opens the editor with the entity fields, the existing operations save and del, and
 * extra params. The type picker, validation rules dialog and field tree feed the model, and OK
 * returns the built operation. The tests also cover duplicate codes, type change and extension
 * locks.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;

/** The operation editor: type, hosted parameter editor, sub-dialogs, refresh fields and extension locks. */
public class OperationEditPluginTest {
    /**
     * Existing operation codes are save and del, which the code check tests against. The only
     * entry is e1, holding qty and price.
     */
    private static final String CONTEXT = "'MetaContext':[[{'_Type_':'BillEntity','Id':'E1','Key':'bill1','Name':'Bill'},"
            + "{'_Type_':'TextField','Id':'f1','Key':'billno','Name':'No','ParentId':'E1'},"
            + "{'_Type_':'EntryEntity','Id':'e1','Key':'entry','Name':'Lines','ParentId':'E1'},"
            + "{'_Type_':'DecimalField','Id':'f2','Key':'qty','Name':'Qty','ParentId':'e1'},"
            + "{'_Type_':'DecimalField','Id':'f3','Key':'price','Name':'Price','ParentId':'e1'}]],'formId':'bill1',"
            + "'Ops':[{'Id':'o1','Key':'save','OperationType':'save'},{'Id':'o2','Key':'del','OperationType':'deleteentry'}]";

    /**
     * meta is spliced into E1's Operations, so an ExtLock for an operation can be given per test.
     */
    private static FormView open(String meta, String params) {
        MetadataDao.reset();
        MetadataDao.load(JSON.parseObject("{'m':[{'_Type_':'EntityMetadata','Id':'E1','Key':'bill1','Isv':'demo','DevType':'2',"
                + "'ModelType':'BillFormModel','ParentId':'E0','Items':[{'_Type_':'BillEntity','Id':'E1','Operations':[" + meta + "]}]},"
                + "{'_Type_':'EntityMetadata','Id':'E0','Items':[{'_Type_':'BillEntity','Id':'E0','Operations':[{'_Type_':'Operation',"
                + "'Id':'o2','PermissionItemId':'P1'}]}]},{'_Type_':'FormMetadata','Id':'F1','Key':'bill1'}]}").getObject("m", List.class));
        return Forms.open("OperationEditPlugin", "{" + CONTEXT + params + "}");
    }

    /**
     * Fires a check or uncheck on a node of the editor's field tree, as a user tick would.
     */
    private static void check(FormView view, String node, boolean checked) {
        ((TreeView) view.getControl("fieldtree")).fireTreeNodeCheck(node, checked);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void newOperationTakesItsTypeParametersAndRulesAndChecksTheCode() {
        FormView view = open("", "");
        // With no type chosen, OK is refused with a tip.
        view.click("btnok");
        assertEquals("操作类型为空，请选择操作类型。", Forms.last("showTipNotification").get("text"));
        view.click("ftype");
        // Picking deleteentry is expected to open DelEntryParaEditPlugin to edit that type's
        // parameters.
        FormView.closeWithData("selectOperateType", JSON.parseObject("{'FType':'deleteentry','FCode':'del','FName':'Delete line'}"));
        assertEquals("DelEntryParaEditPlugin", Forms.last("showForm").get("formId"));
        view.click("fvalidruledes");
        FormView.closeWithData("setValidRules", JSON.parseArray("[{'Description':'A'},{'Description':'B'}]"));
        // The rule descriptions are joined with a comma and a space into fvalidruledes.
        assertEquals("A, B", view.getModel().getValue("fvalidruledes"));
        view.click("btnok");
        // The code del taken from the type picker is already used by o2, so OK is refused.
        assertEquals("操作编码已存在，请修改。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("fcode", "delline");
        view.click("btnok");
        Map<String, Object> op = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        assertEquals("delline", op.get("Key"));
        // The parameter comes back as an EntryOpParameter on e1, and both validation rules are
        // kept.
        assertEquals(JSON.parseObject("{'_Type_':'EntryOpParameter','EntryId':'e1'}"), JSON.toJSON(op.get("Parameter")));
        assertEquals(2, ((List<?>) op.get("Validations")).size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void refreshFieldsFollowTheTreeAndTheRemoveButton() {
        FormView view = open("", ",'op':{'Id':'o3','Key':'save2','OperationType':'save','RefreshFields':[{'Id':'billno'}]}");
        // Checking the entry node adds its qty and price next to the existing billno, giving 3
        // rows.
        check(view, "entry", true);
        assertEquals(3, view.getModel().getEntryRowCount("refreshfields"));
        // Unchecking qty removes only its row, leaving billno and price.
        check(view, "qty", false);
        assertEquals(Arrays.asList("billno", "price"), Arrays.asList(view.getModel().getValue("fieldname", 0),
                view.getModel().getValue("fieldname", 1)));
        view.click("btnremove");
        // Remove with no selected row only raises a tip.
        assertEquals("请选择需要移除的行。", Forms.last("showTipNotification").get("text"));
        view.rowClick("refreshfields", 0, false);
        view.click("btnremove");
        view.click("btnok");
        Map<String, Object> op = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        // With billno removed only price remains. The save parameter comes back with empty
        // AfterOperation and StatusFieldId and CheckDataVersion false.
        assertEquals(JSON.parseArray("[{'_Type_':'FieldId','Id':'price'}]"), JSON.toJSON(op.get("RefreshFields")));
        assertEquals(JSON.parseObject("{'_Type_':'SaveParameter','AfterOperation':'','StatusFieldId':'','CheckDataVersion':false}"),
                JSON.toJSON(op.get("Parameter")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void changingTheTypeDropsTheBusinessRulesOfTheOldType() {
        FormView view = open("", ",'op':{'Id':'o3','Key':'save2','OperationType':'save','OpBizRules':[{'Id':'r1'}]}");
        view.click("ftype");
        // Switching from save to deleteentry is expected to drop the business rules of the old
        // type, so OpBizRules comes back null.
        FormView.closeWithData("selectOperateType", JSON.parseObject("{'FType':'deleteentry','FCode':'del2','FName':'Del'}"));
        view.click("btnok");
        Map<String, Object> op = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        assertEquals("deleteentry", op.get("OperationType"));
        assertNull(op.get("OpBizRules"));
    }

    @Test
    public void inheritedOperationLocksItsPermissionAndInheritedRefreshRows() {
        // o2 has a permission lock and a speciallock on refresh fields, and is flagged kingdee, as
        // is its billno refresh row.
        FormView view = open("{'_Type_':'Operation','Id':'o2','ExtLock':{'permission':'lock','refreshfieldsafterop':'speciallock'}}",
                ",'buttonOpType':'isEditOp','op':{'Id':'o2','Key':'del','OperationType':'deleteentry','IsvFlag':'kingdee',"
                        + "'PermissionItem':{'ItemId':'P1'},'RefreshFields':[{'Id':'billno','IsvFlag':'kingdee'}]}");
        // The second setEnable record disables the permission field.
        assertEquals(Arrays.asList("fpermissiondes"), Forms.shown("setEnable").get(1).get("keys"));
        assertEquals(false, Forms.shown("setEnable").get(1).get("enable"));
        // Selecting the inherited refresh row disables it, and nothing is returned while the
        // editor stays open.
        view.rowClick("refreshfields", 0, false);
        assertEquals(false, Forms.last("setEnable").get("enable"));
        assertNull(Forms.last("returnDataToParent"));
    }
}
