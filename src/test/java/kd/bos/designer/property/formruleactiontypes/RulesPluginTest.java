/*
 * Tests the rule list editor ide_rules. Rows load from a value array ordered by Seq. Each rule's
 * precondition and true-actions are edited in child forms whose results come back through
 * FormView.closeWithData. OK returns the rules together with an alias built from the enabled ones.
 * Action buttons act on the rule in the focused row, so moving rows changes which rule receives an
 * action. Further tests cover extension metadata that locks inherited rules, and the
 * flow-reference rule type that depends on a tenant parameter and on flows of the form's app.
 */
package kd.bos.designer.property.formruleactiontypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;

public class RulesPluginTest {
    private static final String TWO_RULES = "value:[{Id:'r1',Seq:1,Description:'R1',PreDescription:'a'},{Id:'r2',Seq:2,Description:'R2',PreDescription:'b'}]";
    /**
     * Both context entries hold the same BillEntity bill1, matching the itemId used in open.
     */
    private static final String CONTEXT = "context:[[{Id:'bill1',_Type_:'BillEntity'}],[{Id:'bill1',_Type_:'BillEntity'}]]";

    private static FormView open(String params) {
        return Forms.open("ide_rules", "{itemId:'bill1',metaType:'entitymeta',propertyName:'Rules'," + CONTEXT + "," + params + "}",
                Forms.open("designer", null));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> returned() {
        // Reads the first element of the list most recently returned to the parent; that element
        // holds alias and value.
        return ((List<Map<String, Object>>) Forms.last("returnDataToParent").get("data")).get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editRulesOrdersBySeqAndReturnsTheRulesWithTheEnabledOnesAsAlias() {
        FormView view = open("value:[{Id:'r2',Seq:2,Description:'R2',PreDescription:'q',PreCondition:'qty > 0',Enabled:true},"
                + "{Id:'r1',Seq:1,Description:'R1',PreDescription:'a',PreCondition:'amount > 0'}]");
        // r1 has Seq 1, so it is shown first even though it is listed second.
        assertEquals("r1", view.getModel().getValue("id", 0));
        view.getModel().setValue("enabled", false, 1);
        view.itemClick("advcontoolbarap", "add");
        view.getModel().setValue("description", "R3", 2);
        view.click("btnok");
        // The new row 3 has a description but no condition, so OK is refused with a tip naming row
        // 3.
        assertEquals("第3行“条件设置”必填。", Forms.last("showTipNotification").get("text"));
        view.click("predescription");
        assertEquals("ide_rules", ((Map<?, ?>) Forms.last("showForm").get("params")).get("ruleFormId"));
        // The callback key 'predescription&2' joins the field name with the row index, so the
        // returned condition lands on the third row.
        FormView.closeWithData("predescription&2", JSON.parseObject("{RuleDescription:'qty>1',RuleCondition:'qty > 1'}"));
        view.click("btnok");
        Map<String, Object> para = returned();
        // alias joins enabled descriptions with '; '. R1 has no Enabled flag and still counts, R2
        // was disabled, and R3 is new.
        assertEquals("R1; R3", para.get("alias"));
        List<Map<String, Object>> rules = (List<Map<String, Object>>) para.get("value");
        assertEquals(false, rules.get(1).get("Enabled"));
        assertEquals("qty > 1", rules.get(2).get("PreCondition"));
        // The added rule takes Seq 3 from its position and gets a generated 16-character Id.
        assertEquals(3, rules.get(2).get("Seq"));
        assertEquals(16, rules.get(2).get("Id").toString().length());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editActionsKeepTheFocusedRulesActionsInTheirOrder() {
        FormView view = open("value:[{Id:'r1',Seq:1,Description:'R1',PreDescription:'a',PreCondition:'amount > 0',"
                + "TrueActions:[{_Type_:'FormulaAction',ActionType:'T2',Description:'Lock it',Seq:5}]}]");
        view.itemClick("advcontoolbarap1", "truedelete");
        // Delete with no action row focused only shows a tip.
        assertEquals("请选择要执行的数据。", Forms.last("showTipNotification").get("text"));
        view.itemClick("advcontoolbarap1", "trueadd");
        // controlAp carries the type of the current context item, BillEntity.
        assertEquals("BillEntity", ((Map<String, Object>) Forms.last("showForm").get("params")).get("controlAp"));
        // The returned RaiseEventType is kept on the action as RET, as the last assertion shows.
        FormView.closeWithData("trueadd", JSON.parseObject("{Description:'Set amount',Id:'T1',RaiseEventType:'1',"
                + "Expression:'{\"_Type_\":\"FormulaAction\",\"ActionType\":\"T1\"}'}"));
        view.rowClick("trueentryentity", 1, false);
        view.itemClick("advcontoolbarap1", "trueup");
        List<Map<String, Object>> actions = JSON.parseObject((String) view.getModel().getValue("trueactions", 0), List.class);
        assertEquals("Set amount", actions.get(0).get("Description"));
        // Moving the new action up renumbers Seq by position: it becomes 1, and T2, loaded with
        // Seq 5, becomes 2.
        assertEquals(1, actions.get(0).get("Seq"));
        assertEquals("T2", actions.get(1).get("ActionType"));
        assertEquals(2, actions.get(1).get("Seq"));
        view.rowClick("trueentryentity", 1, false);
        view.itemClick("advcontoolbarap1", "truedelete");
        // Deleting row 1 (T2) leaves only the new action, with Seq 1.
        assertEquals(JSON.parse("[{\"RET\":\"1\",\"_Type_\":\"FormulaAction\",\"ActionType\":\"T1\",\"Description\":\"Set amount\",\"Seq\":1}]"),
                JSON.parse((String) view.getModel().getValue("trueactions", 0)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deletingTheLastRuleKeepsTheOthers() {
        FormView view = open(TWO_RULES);
        view.rowClick("entryentity", 1, false);
        view.itemClick("advcontoolbarap", "delete");
        view.click("btnok");
        // Deleting the last row leaves r1 as the first returned rule.
        assertEquals("r1", ((List<Map<String, Object>>) returned().get("value")).get(0).get("Id"));
    }

    @Test
    public void anActionGoesToTheRuleJustMovedUp() {
        FormView view = open(TWO_RULES);
        view.rowClick("entryentity", 1, false);
        view.itemClick("advcontoolbarap", "up");
        view.itemClick("advcontoolbarap1", "trueadd");
        FormView.closeWithData("trueadd", JSON.parseObject("{Description:'Hide',Id:'T1',RaiseEventType:'1',"
                + "Expression:'{\"_Type_\":\"FormulaAction\",\"ActionType\":\"T1\"}'}"));
        // After the move r2 sits in row 0, and the action added while that row is focused is
        // stored on it.
        assertEquals("r2", view.getModel().getValue("id", 0));
        assertTrue(view.getModel().getValue("trueactions", 0).toString().contains("T1"));
    }

    @Test
    public void extensionLocksTheRulesItTakesFromItsBase() {
        MetadataDao.reset();
        // ExtLock on the extension names both r1 and r3, but the assertions show that only r1,
        // whose Isv is 'test', ends up locked.
        MetadataDao.load(JSON.parseObject("[{_Type_:'EntityMetadata',Id:'base1',Items:[{_Type_:'BillEntity',Id:'base1',"
                + "Rules:[{_Type_:'BizRule',Id:'r1',Isv:'test'},{_Type_:'BizRule',Id:'r3',Isv:'other'}]}]},"
                + "{_Type_:'EntityMetadata',Id:'ext1',DevType:'2',Isv:'isvA',ParentId:'base1',MasterId:'base1',"
                + "Items:[{_Type_:'BillEntity',Id:'base1',ExtLock:{r1:'lock',r3:'lock','':'lock'}}]}]", List.class));
        FormView view = Forms.open("ide_rules", "{itemId:'ext1',metaType:'entitymeta'," + CONTEXT + ",value:["
                + "{Id:'r1',Seq:1,Description:'Base',PreDescription:'a'},{Id:'r3',Seq:2,Description:'Other',PreDescription:'b'}]}",
                Forms.open("designer", null));
        assertEquals(true, view.getModel().getValue("lock", 0));
        assertEquals(false, view.getModel().getValue("lock", 1));
        // The last setEnable call made while opening concerns only the add button.
        assertEquals("[add]", Forms.last("setEnable").get("keys").toString());
        view.rowClick("entryentity", 0, false);
        // Focusing locked row 0 disables controls; the record checked is the third from the end of
        // the setEnable calls.
        assertEquals(false, Forms.shown("setEnable").get(Forms.shown("setEnable").size() - 3).get("enable"));
        view.click("predescription");
        // The condition editor opens with isLock 'true' for a locked rule.
        assertEquals("true", ((Map<?, ?>) Forms.last("showForm").get("params")).get("isLock"));
        FormView.closeWithData("predescription&0", null);
        view.rowClick("entryentity", 1, false);
        view.itemClick("advcontoolbarap", "up");
        // Row 1 cannot move up past the locked row 0.
        assertEquals("上一行已锁定，无法上移。", Forms.last("showTipNotification").get("text"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void flowReferenceNeedsAFlowOfTheAppAndATriggerTime() {
        // The tenant parameter turns flow references on; of the two flows, only 42 belongs to
        // app1, the form's app.
        Session.start("{tenant:'t1',tenantParams:{t1:{'kflow.ref.entrance':'true'}}}",
                "{kf_flow:[{id:42,bizappid:'app1'},{id:43,bizappid:'app2'}]}");
        FormView view = Session.open(new kd.bos.form.FormShowParameter(), "ide_rules", "{itemId:'bill1',metaType:'formmeta',bizappid:'app1',"
                + "context:[[{Id:'bill1',_Type_:'BillFormAp'}],[{Id:'bill1',_Type_:'BillFormAp'}]]}", Session.open("designer", null));
        // The first setVisible call concerns the ref_kflow button.
        assertEquals("[ref_kflow]", Forms.shown("setVisible").get(0).get("keys").toString());
        view.itemClick("advcontoolbarap", "ref_kflow");
        view.getModel().setValue("description", "K1", 0);
        view.click("btnok");
        // A flow-reference row without a chosen flow blocks OK with a tip naming row 1.
        assertEquals("第1行K流引用设置中，“选择K流”不能为空。", Forms.last("showTipNotification").get("text"));
        view.f7("kflow_iden", 42);
        // The F7 lists only flow 42, the one whose bizappid matches app1.
        assertEquals("[42]", Forms.last("showF7").get("rows").toString());
        view.getModel().setValue("time_create", true);
        // Setting time_create switches the enabled state of time_load.
        assertEquals("[time_load]", Forms.last("setEnable").get("keys").toString());
        view.click("btnok");
        Map<String, Object> rule = ((List<Map<String, Object>>) returned().get("value")).get(0);
        Map<String, Object> ext = (Map<String, Object>) rule.get("ExtProps");
        assertEquals("KFlowRule", rule.get("RuleType"));
        assertEquals("42", ext.get("KFId"));
        // With only time_create set, TriggerTime is 4 and KFId is the flow id as text. ObjectId
        // and BizAppId come from itemId and bizappid.
        assertEquals(4, ext.get("TriggerTime"));
        assertTrue(ext.get("ObjectId").equals("bill1") && ext.get("BizAppId").equals("app1"));
    }
}
