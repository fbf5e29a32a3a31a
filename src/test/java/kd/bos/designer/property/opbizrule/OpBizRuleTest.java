/*
 * Tests the operation business-rule editors. These are a browse list of operation, rule and
 * validation types; the rule list, which returns rules with their enabled flag and locks rules an
 * extension inherits; the single-rule editor, which takes a type from a picker and checks its key;
 * and the binding form, which stores checked operations of an object type as entry rows.
 * Session.start seeds tenant settings and data tables before Session.open is called. Results are
 * read from the harness's recorded calls and from MemoryStore.
 */
package kd.bos.designer.property.opbizrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.F7SelectedList;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.operation.OpBizRuleElement;
import kd.bos.orm.MemoryStore;
import kd.bos.mvc.form.FormView;

public class OpBizRuleTest {
    /**
     * The rule list arrives as a JSON string under OpBizRules and holds one enabled rule, a1.
     */
    private static final String RULES = "{OpBizRules:'[{\"Id\":\"a1\",\"RuleType\":\"rt1\",\"Key\":\"k1\",\"Name\":\"N1\",\"Enable\":true}]',metaType:'entitymeta'}";

    @Test
    public void browseListsTheTypesAndShowsTheRangesPanel() {
        Session.start("{}", "{bos_operationtype:[{id:'save',name:'Save'},{id:'audit',name:'Audit'}],"
                + "bos_opbizruletype:[{id:'rt1',name:'Rule1'}],bos_validationtype:[{id:'v1',name:'Must'}]}");
        FormView view = Session.open("OperationDefinitionListPlugin", null);
        // Each of the two operation types becomes an optypeentry row, and the rule and validation
        // types fill their own columns.
        assertEquals(2, view.getModel().getEntryRowCount("optypeentry"));
        assertEquals("rt1", view.getModel().getValue("bizrule_number", 0));
        assertEquals("Must", view.getModel().getValue("valid_name", 0).toString());
        view.getModel().setValue("range", "validator");
        assertEquals(true, Forms.last("setVisible").get("visible"));
        // Choosing the validator range shows the validator panel, and any other range hides it
        // again.
        assertEquals("[validatorpanel]", Forms.last("setVisible").get("keys").toString());
        view.getModel().setValue("range", "other");
        assertEquals(false, Forms.last("setVisible").get("visible"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listReturnsTheRulesWithTheirEnabledFlag() {
        FormView view = Forms.open("ide_opbizrulelist", RULES);
        view.getModel().setValue("fenabled", false, 0);
        view.click("btnok");
        Map<String, Object> rule = ((List<Map<String, Object>>) Forms.last("returnDataToParent").get("data")).get(0);
        assertEquals("a1", rule.get("Id"));
        // The cleared fenabled cell comes back as Enable false on the returned rule.
        assertEquals(false, rule.get("Enable"));
    }

    @Test
    public void listEditNeedsARow() {
        FormView view = Forms.open("ide_opbizrulelist", RULES);
        view.itemClick("advcontoolbarap", "btndel");
        view.itemClick("advcontoolbarap", "btnedit");
        // After the delete no row is focused, so edit shows a tip instead of opening.
        assertEquals("请先选择一种服务。", Forms.last("showTipNotification").get("text"));
    }

    @Test
    public void editReturnsTheRuleOfThePickedTypeWithAUniqueKey() {
        Session.start("{}", "{bos_opbizruletype:[{id:'k1',name:'R1',desc:'d'}]}");
        FormView list = Session.open("ide_opbizrulelist", "{OpBizRules:'[{\"Id\":\"x1\",\"RuleType\":\"k1\",\"Key\":\"k1\",\"Name\":\"R1\"}]'}");
        FormView edit = Session.open(new FormShowParameter(), "ide_opbizruleedit", "{metaType:'entitymeta'}", list);
        edit.click("btnok");
        // OK without a picked type is refused.
        assertEquals("请选择服务类型。", Forms.last("showTipNotification").get("text"));
        pickType(edit, new LocaleString("d"));
        edit.click("btnok");
        // The key defaults to the picked type id k1, which rule x1 in the parent list already
        // uses, so OK reports a duplicate key.
        assertEquals("服务标识不允许重复。", Forms.last("showTipNotification").get("text"));
        edit.getModel().setValue("frulekey", null);
        edit.click("btnok");
        // A null key is refused as empty.
        assertEquals("服务标识不能为空。", Forms.last("showTipNotification").get("text"));
        edit.getModel().setValue("frulekey", "k2");
        edit.click("btnok");
        OpBizRuleElement rule = (OpBizRuleElement) Forms.last("returnDataToParent").get("data");
        assertEquals("k2", rule.getKey());
        assertEquals("k1", rule.getRuleType());
        // The returned element gets a generated 16-character Id and no parameter.
        assertEquals(16, rule.getId().length());
        assertNull(rule.getParameter());
    }

    @Test
    public void editReturnsTheRuleOfAPickedTypeWithoutDescription() {
        Session.start("{}", "{bos_opbizruletype:[{id:'k1',name:'R1'}]}");
        FormView list = Session.open("ide_opbizrulelist", "{OpBizRules:'[]'}");
        FormView edit = Session.open(new FormShowParameter(), "ide_opbizruleedit", "{metaType:'entitymeta'}", list);
        pickType(edit, null);
        edit.click("btnok");
        OpBizRuleElement rule = (OpBizRuleElement) Forms.last("returnDataToParent").get("data");
        assertEquals("k1", rule.getRuleType());
        // With the parent list empty, the default key k1 is accepted.
        assertEquals("k1", rule.getKey());
    }

    /** Picks the rule type k1 (R1) with the given description in the edit form's type picker. */
    private static void pickType(FormView edit, LocaleString desc) {
        // Clicking the type field opens the picker, whose close callback is 'selectOpService'.
        edit.click("fruletypename");
        OpBizRuleType type = new OpBizRuleType();
        type.setId("k1");
        type.setName(new LocaleString("R1"));
        type.setDesc(desc);
        FormView.closeWithData("selectOpService", type);
    }

    @Test
    public void listLocksTheRulesAnExtensionInheritsFromItsBase() {
        MetadataDao.reset();
        // ext1 is an extension with DevType 2, and its operation op1 carries 'speciallock' on
        // serverservice.
        MetadataDao.load(JSON.parseObject("[{_Type_:'EntityMetadata',Id:'ext1',DevType:'2',ParentId:'base1',Items:[{_Type_:'BillEntity',Id:'ext1',"
                + "Operations:[{_Type_:'Operation',Id:'op1',ExtLock:{serverservice:'speciallock'}}]}]}]", List.class));
        // a1 has IsvFlag 'test', while a2 matches billIsv 'isvA'.
        FormView view = Forms.open("ide_opbizrulelist", "{entityId:'ext1',opId:'op1',billIsv:'isvA',OpBizRules:'["
                + "{\"Id\":\"a1\",\"Key\":\"k1\",\"IsvFlag\":\"test\"},{\"Id\":\"a2\",\"Key\":\"k2\",\"IsvFlag\":\"isvA\"}]'}");
        // On opening, edit and delete are disabled first, and the next setEnable call targets row
        // 0.
        assertEquals("[btnedit, btndel]", Forms.shown("setEnable").get(0).get("keys").toString());
        assertEquals(0, Forms.shown("setEnable").get(1).get("row"));
        // Row 1, flagged like billIsv, is not marked inherited.
        assertEquals(false, view.getModel().getValue("isinherit", 1));
        view.rowClick("entryentity", 1, false);
        // Focusing row 1 enables the buttons again.
        assertEquals(true, Forms.last("setEnable").get("enable"));
        view.rowClick("entryentity", 0, true);
        // Double-clicking inherited row 0 opens the editor with isLock 'true', and the second-last
        // setEnable call concerns its OK button.
        assertEquals("true", ((Map<?, ?>) Forms.last("showForm").get("params")).get("isLock"));
        assertEquals("[btnok]", Forms.shown("setEnable").get(Forms.shown("setEnable").size() - 2).get("keys").toString());
    }

    @Test
    public void bindKeepsTheCheckedOperationsOfTheObjectTypeAsEntryRows() {
        Session.start("{}", "{bos_opbizruletype:[{id:'rt1',name:'Rule1'}],bos_formmeta:[{id:'bill1',number:'bill1',operations:["
                + "{type:'save',key:'save',name:{zh_CN:'Save'}},{type:'audit',key:'audit'},{type:'refresh',key:'refresh'}]},"
                + "{id:'bill2',number:'bill2',operations:[{type:'submit',key:'submit'}]}],"
                + "OpBizRuleSetEdit:[{id:7,opbizrule:'rt1',objecttype:{id:'bill1',number:'bill1'},entryentity:[{seq:1,operationkey:'audit'}]}]}");
        // A cached binding is kept under 'bill1.rt1', and saving is expected to empty this cache.
        MemoryStore.get().cache("opbizruleset").put("bill1.rt1", "audit");
        FormView view = Session.open("OpBizRuleSetEdit", "{ruletype:'rt1',pkId:7}");
        assertEquals("rt1", view.getModel().getValue("opbizrule"));
        // Opening record 7 checks the stored audit operation in the tree.
        assertEquals("[audit]", Forms.last("checkNodes").get("nodeIds").toString());
        view.treeNodeCheck("optree", "save", true);
        view.treeNodeCheck("optree", "audit", false);
        F7SelectedList list = view.getControl("selectedoperations");
        assertEquals(1, list.getItems().size());
        // The selected list follows the tree: save is added and audit is removed.
        assertEquals("save", list.getItems().get(0).getValue());
        view.invokeOperation("save");
        assertEquals("save", MemoryStore.get().find("OpBizRuleSetEdit", 7L).getDynamicObjectCollection("entryentity").get(0).getString("operationkey"));
        // Saving writes the single save row to record 7 and empties the opbizruleset cache.
        assertEquals(0, MemoryStore.get().cache("opbizruleset").size());
        view.f7("objecttype", "bill2");
        view.invokeOperation("save");
        // Changing the object type to bill2 drops the selection, so saving leaves no rows.
        assertEquals(0, MemoryStore.get().find("OpBizRuleSetEdit", 7L).getDynamicObjectCollection("entryentity").size());
        view.treeNodeCheck("optree", "submit", true);
        view.invokeOperation("save");
        // Checking submit in bill2's tree then saves one row.
        assertEquals(1, MemoryStore.get().find("OpBizRuleSetEdit", 7L).getDynamicObjectCollection("entryentity").size());
    }
}
