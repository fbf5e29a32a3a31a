package kd.bos.designer.property.opbizrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.entity.operation.OpBizRuleElement;
import kd.bos.mvc.form.FormView;

public class OpBizRuleTest {
    private static final String RULES = "{OpBizRules:'[{\"Id\":\"a1\",\"RuleType\":\"rt1\",\"Key\":\"k1\",\"Name\":\"N1\",\"Enable\":true}]',metaType:'entitymeta'}";

    @Test
    public void browseListsTheTypesAndShowsTheRangesPanel() {
        Session.start("{}", "{bos_operationtype:[{id:'save',name:'Save'},{id:'audit',name:'Audit'}],"
                + "bos_opbizruletype:[{id:'rt1',name:'Rule1'}],bos_validationtype:[{id:'v1',name:'Must'}]}");
        FormView view = Session.open("OperationDefinitionListPlugin", null);
        assertEquals(2, view.getModel().getEntryRowCount("optypeentry"));
        assertEquals("rt1", view.getModel().getValue("bizrule_number", 0));
        assertEquals("Must", view.getModel().getValue("valid_name", 0).toString());
        view.getModel().setValue("range", "validator");
        assertEquals(true, Forms.last("setVisible").get("visible"));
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
        assertEquals(false, rule.get("Enable"));
    }

    @Test
    public void listEditNeedsARow() {
        FormView view = Forms.open("ide_opbizrulelist", RULES);
        view.itemClick("advcontoolbarap", "btndel");
        view.itemClick("advcontoolbarap", "btnedit");
        assertEquals("请先选择一种服务。", Forms.last("showTipNotification").get("text"));
    }

    @Test
    public void editReturnsTheRuleOfThePickedTypeWithAUniqueKey() {
        Session.start("{}", "{bos_opbizruletype:[{id:'k1',name:'R1',desc:'d'}]}");
        FormView list = Session.open("ide_opbizrulelist", "{OpBizRules:'[{\"Id\":\"x1\",\"RuleType\":\"k1\",\"Key\":\"k1\",\"Name\":\"R1\"}]'}");
        FormView edit = Session.open(new FormShowParameter(), "ide_opbizruleedit", "{metaType:'entitymeta'}", list);
        edit.click("btnok");
        assertEquals("请选择服务类型。", Forms.last("showTipNotification").get("text"));
        edit.click("fruletypename");
        OpBizRuleType type = new OpBizRuleType();
        type.setId("k1");
        type.setName(new LocaleString("R1"));
        type.setDesc(new LocaleString("d"));
        FormView.closeWithData("selectOpService", type);
        edit.click("btnok");
        assertEquals("服务标识不允许重复。", Forms.last("showTipNotification").get("text"));
        edit.getModel().setValue("frulekey", null);
        edit.click("btnok");
        assertEquals("服务标识不能为空。", Forms.last("showTipNotification").get("text"));
        edit.getModel().setValue("frulekey", "k2");
        edit.click("btnok");
        OpBizRuleElement rule = (OpBizRuleElement) Forms.last("returnDataToParent").get("data");
        assertEquals("k2", rule.getKey());
        assertEquals("k1", rule.getRuleType());
        assertEquals(16, rule.getId().length());
        assertNull(rule.getParameter());
    }
}
