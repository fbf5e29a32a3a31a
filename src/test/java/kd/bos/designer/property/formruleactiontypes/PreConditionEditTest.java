/*
 * Drives the precondition designer form through the test harness. Each test opens a designer view
 * as parent, opens ide_preconditiondesign with a field context and a starting value, acts on the
 * view, and then reads back the tips, tree nodes or parent data that the harness recorded. The
 * tests cover validation of the expression text and translation of field keys into captions. They
 * also cover the extra update-event changes a must-input condition produces, the embedded mode
 * that hands its expression to a host, and which fields the rule tree offers.
 */
package kd.bos.designer.property.formruleactiontypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;

public class PreConditionEditTest {
    private static final String BILL = "{Id:'bill1',_Type_:'BillEntity',Name:'Bill'}";
    /**
     * fidA carries an explicit Key 'amount', while amount2 has none and is referred to by its Id,
     * which is why the translation test turns 'amount2' into the caption Tax. The flex field and
     * the multi-language text field are the ones the tree tests expect to be left out.
     */
    private static final String ITEMS = "[" + BILL + ",{Id:'fidA',Key:'amount',_Type_:'DecimalField',Name:'Amount',ParentId:'bill1'},"
            + "{Id:'amount2',_Type_:'DecimalField',Name:'Tax',ParentId:'bill1'},{Id:'fx',_Type_:'FlexField',Name:'Flex',ParentId:'bill1'},"
            + "{Id:'e1',_Type_:'EntryEntity',Name:'Lines',ParentId:'bill1'},{Id:'qty',_Type_:'IntegerField',Name:'Qty',ParentId:'e1'},"
            + "{Id:'note',_Type_:'MuliLangTextField',Name:'Note',ParentId:'e1'}]";

    private static FormView open(String current, String more) {
        FormView designer = Forms.open("designer", null);
        // The context is a two-element array: the whole item list, then a one-element array
        // holding the current item. The extra fragment supplies the remaining parameters, such as
        // value or itemId.
        return Forms.open("ide_preconditiondesign", "{context:[" + ITEMS + ",[" + current + "]],metaType:'entitymeta'," + more + "}", designer);
    }

    @SuppressWarnings("unchecked")
    private static String tree() {
        // Returns the node of the most recent addNode record as text, so tests can search it for
        // captions and keys.
        return Forms.last("addNode").get("node").toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editReturnsTheConditionPickedFromTheTreeWithItsTranslation() {
        FormView view = open(BILL, "value:{RuleDescription:'',RuleCondition:''}");
        view.treeNodeClick("treeviewap", "amount", false);
        view.click("greater");
        // A '#' left in the text is refused on OK with a configuration-error tip, and a blank text
        // is refused with the empty-expression tip.
        view.getModel().setValue("textareafield", "amount > #");
        view.click("btnok");
        assertEquals("表达式配置有误，请调整。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("textareafield", " ");
        view.click("btnok");
        assertEquals("表达式不能为空。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("textareafield", "amount > 100");
        view.getModel().setValue("conditiondescript", "big");
        view.click("btnok");
        Map<String, Object> cond = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        assertEquals("amount > 100", cond.get("RuleCondition"));
        // RuleTransExpr is the condition with each known key replaced by its caption, so amount
        // becomes Amount, giving 'Amount > 100'.
        assertEquals("Amount > 100", cond.get("RuleTransExpr"));
        assertEquals("big", cond.get("RuleDescription"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mustInputTurnsOnTheUpdateEventOfEachFieldItUses() {
        FormView view = open("{Id:'fidA',_Type_:'DecimalField'}", "propertyName:'MustInputCondition',itemId:'fidA',"
                + "entitymeta:[{Id:'fidA',Key:'amount'},{Id:'qty',Key:'qty'}],value:'{\"RuleDescription\":\"d\",\"RuleCondition\":\"amount > 0\"}'");
        assertFalse(tree().contains("flex"));
        view.click("btnok");
        List<Map<String, Object>> changes = (List<Map<String, Object>>) Forms.last("returnDataToParent").get("data");
        // The two changes are a FireUpdEvt entry for fidA, the field that 'amount > 0' uses once
        // its key is mapped back through entitymeta, followed by the MustInputCondition property
        // itself.
        assertEquals(2, changes.size());
        assertEquals("fidA", changes.get(0).get("itemId"));
        assertEquals("FireUpdEvt", changes.get(0).get("propertyName"));
        assertEquals("MustInputCondition", changes.get(1).get("propertyName"));
    }

    @Test
    public void embeddedEditorHandsItsExpressionToTheHostOnlyWhenItParses() {
        FormView designer = Forms.open("designer", null);
        FormView view = Forms.open("ide_preconditiondesign", "{InContainer:'1',context:" + ITEMS
                + ",metaType:'entitymeta',value:'{\"Expression\":\"amount > 0\"}'}", designer);
        PreConditionEdit editor = (PreConditionEdit) view.getPlugins().get(0);
        // In container mode the starting value is the Expression JSON, and getOutConfig gives it
        // back unchanged while the text parses.
        assertEquals("{\"Expression\":\"amount > 0\"}", editor.getOutConfig());
        view.getModel().setValue("textareafield", "amount >");
        // An incomplete expression fails checkConfig with the parser's message in the tip, and
        // checkConfigAndReturn reports failure as well.
        assertFalse(editor.checkConfig());
        assertEquals("表达式有误：语法错误: missing operand。", Forms.last("showTipNotification").get("text"));
        assertFalse(editor.checkConfigAndReturn().isSuccess());
        view.close();
        // Closing the embedded editor returns no data to the parent.
        assertNull(Forms.last("returnDataToParent"));
    }

    @Test
    public void ruleTreeHoldsTheHeaderAndTheCurrentEntryOnly() {
        // With entity design and itemId e1, the tree shows both header fields and the entry's own
        // fields as caption(key), but not the multi-language text field.
        open("{Id:'e1',_Type_:'EntryEntity'}", "isEntityDesign:'true',itemId:'e1'");
        String tree = tree();
        assertEquals(true, tree.contains("Qty(qty)") && tree.contains("Amount(amount)"));
        assertFalse(tree.contains("note"));
        // With the header as the current item, the entry's fields are no longer offered.
        open(BILL, "isEntityDesign:'true',itemId:'e1'");
        assertFalse(tree().contains("qty"));
    }

    @Test
    public void translationPutsCaptionsForKnownFieldsAndKeepsUnknownNames() {
        FormView view = open(BILL, "value:{RuleDescription:'d',RuleCondition:'amount2 > amount and nofield = 1'}");
        // Known keys get their captions, while nofield matches no item and stays as written.
        assertEquals("Tax > Amount and nofield = 1", view.getModel().getValue("ftranexpr"));
        view.getModel().setValue("textareafield", "amount in (1");
        // While the text does not parse, the translation field shows the syntax error instead.
        assertEquals("语法错误: missing )", view.getModel().getValue("ftranexpr"));
    }
}
