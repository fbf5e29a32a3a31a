/*
 * Exercises three rule-action editors, each opened over a parent view. The rule list editor checks
 * required descriptions before returning. The multi-property editor turns checked tree fields into
 * ClientProperties rows. The clear-value editor builds a colon-separated expression from its
 * checked leaves and passes it to its host.
 */
package kd.bos.designer.property.formruleactiontypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.form.FormView;

public class RuleActionEditorsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void baseRulesSaveNeedsBothDescriptionsAndAliasesTheEnabledRules() {
        FormView view = Forms.open("BaseRulesPlugin", "{itemId:'f1',metaType:'entitymeta',propertyName:'Rules'}", Forms.open("designer", null));
        BaseRulesPlugin plugin = (BaseRulesPlugin) view.getPlugins().get(0);
        view.invokeOperation("newentry");
        view.getModel().setValue("description", "A", 0);
        view.getModel().setValue("predescription", "c1", 0);
        view.getModel().setValue("trueactions", "[]", 0);
        view.invokeOperation("newentry");
        view.getModel().setValue("description", "B", 1);
        view.getModel().setValue("enabled", false, 1);
        // Row 2 has no predescription, so saving stops with a tip naming that row and nothing is
        // returned.
        plugin.saveRulesData();
        assertEquals("第2行“前置描述”必填", Forms.last("showTipNotification").get("text"));
        assertNull(Forms.last("returnDataToParent"));
        view.getModel().setValue("predescription", "c2", 1);
        plugin.saveRulesData();
        Map<String, Object> para = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        // alias names only enabled rows, so the disabled row B is left out, while value keeps both
        // rows.
        assertEquals("A", para.get("alias"));
        assertEquals(2, ((List<?>) para.get("value")).size());
    }

    @Test
    public void mulPropSetReturnsEachCheckedFieldWithItsPropertyOnClose() {
        FormView designer = Forms.open("designer", null);
        FormView view = Forms.open("BaseMulPropSetPlugin", "{context:[{Id:'f0',Key:'bill1',_Type_:'BillFormAp',Name:'Bill'},"
                + "{Id:'p1',_Type_:'FlexPanelAp'},{Id:'fa1',Key:'amount',_Type_:'FieldAp',Name:'Amount',ParentId:'p1'},{Id:'fa2',Key:'qty',_Type_:'FieldAp',Name:'Qty'}],"
                + "serviceTypeId:'SetFieldProp',controlType:1,value:{ClientProperties:[{Id:'qty',PropertyName:'visible',PropertyValue:'false'}]}}",
                designer);
        // The saved ClientProperties entry for qty becomes row 0 of the grid.
        assertEquals("visible", view.getModel().getValue("fieldname", 0));
        view.treeNodeCheck("treeviewap", "amount", true);
        view.getModel().setValue("fieldname", "mustinput", 1);
        view.close();
        // Close is refused while row 2 has a property name but no value, and the view stays open.
        assertEquals("单据体第2行，属性名属性值请填写完整。", Forms.last("showTipNotification").get("text"));
        assertEquals(false, view.isClosed());
        view.getModel().setValue("fieldvalue", "true", 1);
        view.treeNodeCheck("treeviewap", "qty", false);
        view.close();
        // Unchecking qty drops its row, so only amount's ClientProperty is returned.
        assertEquals("{ClientProperties=[{\"PropertyName\":\"mustinput\",\"_Type_\":\"ClientProperty\",\"PropertyValue\":\"true\",\"Id\":\"amount\"}]}",
                Forms.last("returnDataToParent").get("data").toString());
    }

    @Test
    public void clearValueKeepsTheCheckedLeavesAsTheExpressionOfTheHost() {
        FormView host = Forms.open("ide_serviceedit", null);
        // The starting Expression holds the checked field keys joined by ':'.
        FormView view = Forms.open("ClearValuePlugin", "{context:[{Id:'bill1',_Type_:'BillEntity'},{Id:'amount',_Type_:'DecimalField',ParentId:'bill1'},"
                + "{Id:'qty',_Type_:'IntegerField',ParentId:'bill1'},{Id:'price',_Type_:'DecimalField',ParentId:'bill1'}],"
                + "metaType:'entitymeta',isEntityDesign:'true',itemId:'bill1',value:'{\"Expression\":\"amount:qty\"}'}", host);
        ClearValuePlugin plugin = (ClearValuePlugin) view.getPlugins().get(0);
        view.treeNodeCheck("treeviewap", "qty", false);
        view.treeNodeCheck("treeviewap", "price", true);
        F7SelectedList list = view.getControl("f7selectedlistap");
        assertEquals(2, list.getItems().size());
        // qty is removed and price, newly checked, is appended after amount.
        assertEquals("{\"Expression\":\"amount:price\"}", plugin.getOutConfig());
        view.treeNodeCheck("treeviewap", "bill1", true); // the entity and the fields below it: the fields only
        // Keys already present keep their order, and qty, added again, goes last.
        assertEquals("{\"Expression\":\"amount:price:qty\"}", plugin.getOutConfig());
        list.fireRemove(null);
        // Removing from the selected list clears the expression and writes the empty Expression
        // JSON into the host's page cache under 'expression'.
        assertEquals("{\"Expression\":\"\"}", host.getPageCache().get("expression"));
        assertEquals(0, list.getItems().size());
        Forms.open("ClearValuePlugin", "{context:[]}", host);
        // An empty context opens with a tip that there is no data.
        assertEquals("数据为空，请重试。", Forms.last("showTipNotification").get("text"));
    }
}
