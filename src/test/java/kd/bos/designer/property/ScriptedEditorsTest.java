/*
 * Drives scripted property-editor sessions through the static EditorScripts helpers and asserts on
 * what each editor showed and returned. script(name) loads a named scenario as a JSON object that
 * a test may edit before passing it to run, while run(name, actions) runs it unchanged. shown
 * picks out the recorded calls of one kind, returned gives the data sent back to the parent, and
 * rows gives one grid's rows. Actions are JSON arrays of steps such as click, setValue, rowClick
 * or closedCallBack; tests pass "[]" to inspect the opened form, and null or an explicit btnok
 * click when they check the returned result.
 */
package kd.bos.designer.property;

import static kd.bos.designer.property.EditorScripts.returned;
import static kd.bos.designer.property.EditorScripts.rows;
import static kd.bos.designer.property.EditorScripts.run;
import static kd.bos.designer.property.EditorScripts.script;
import static kd.bos.designer.property.EditorScripts.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/** Summary fields, split tables, default-value basedata, multi-currency, org relations, report filter fields. */
public class ScriptedEditorsTest {

    /**
     * Returns the text of the latest tip, or null when none was shown, so a scenario that shows
     * several tips is judged by its last one.
     */
    private static String tip(JSONObject r) {
        JSONArray tips = shown(r, "showTipNotification");
        return tips.isEmpty() ? null : tips.getJSONObject(tips.size() - 1).getString("text");
    }

    /**
     * Same as tip, but for error notifications.
     */
    private static String error(JSONObject r) {
        JSONArray errors = shown(r, "showErrorNotification");
        return errors.isEmpty() ? null : errors.getJSONObject(errors.size() - 1).getString("text");
    }

    @Test
    public void summaryFieldRefusesABoundTargetAndReturnsAFreeOne() throws Exception {
        // Expects two combo items and a tip that the Amt target is already bound by another field,
        // yet the result is still returned once, mapped to field H1.
        JSONObject r = run("summary", null);
        JSONArray items = shown(r, "setComboItems").getJSONObject(0).getJSONArray("items");
        assertEquals(2, items.size());
        assertEquals("Amt(amt)已被Line amount 2(lineamt2)绑定映射。", shown(r, "showTipNotification").getJSONObject(0).getString("text"));
        JSONObject back = ((JSONArray) returned(r)).getJSONObject(0);
        assertEquals("H1", back.getJSONObject("value").getString("FieldId"));
        assertEquals("Total(合计)", back.getString("alias"));
        assertEquals(1, shown(r, "returnDataToParent").size());
    }

    @Test
    public void summaryFieldOffersTypeMatchedTargetsAndIsLockedWhenSpecial() throws Exception {
        JSONObject s = script("summary");
        JSONObject item = s.getJSONObject("params").getJSONObject("item");
        // Making the edited item a QtyField changes the offered targets to the total and quantity
        // fields, in that order.
        item.put("_Type_", "QtyField");
        JSONArray fields = s.getJSONArray("meta").getJSONObject(0).getJSONArray("Items");
        // Field 5 gets an existing SummaryToField mapping plus an ExtLock that marks the property
        // speciallock; together they should disable the combo and the OK button.
        fields.getJSONObject(5).put("SummaryToField", JSONObject.parseObject("{'_Type_':'SummaryToField','FieldId':'H1'}"));
        fields.getJSONObject(5).put("ExtLock", JSONObject.parseObject("{'SummaryToField':'speciallock'}"));
        JSONObject r = run(s, "[]");
        JSONArray items = shown(r, "setComboItems").getJSONObject(0).getJSONArray("items");
        assertEquals("[\"Total(total)\",\"Qty(qty)\"]", JSONArray.toJSONString(items.stream().map(i -> ((JSONObject) i).get("caption")).toArray()));
        assertEquals("[\"amountcombo\",\"btnok\"]", shown(r, "setEnable").getJSONObject(0).getJSONArray("keys").toJSONString());
        // Clicking OK on the locked editor returns an empty mapping and an empty alias, not the
        // existing mapping.
        JSONObject cleared = ((JSONArray) returned(run(s, "[['click','btnok']]"))).getJSONObject(0);
        assertEquals("{}", cleared.getString("value"));
        assertEquals("", cleared.getString("alias"));
    }

    @Test
    public void splitTablesCheckSuffixesAndReferences() throws Exception {
        JSONObject r = run("split", null);
        // On opening, only the delete button is toggled, row 0 is locked, and two tips appear: the
        // table is referenced, and a suffix already exists.
        assertEquals("[\"btndel\"]", shown(r, "setEnable").getJSONObject(0).getJSONArray("keys").toJSONString());
        assertEquals("[0]", shown(r, "setRowLock").getJSONObject(0).getString("rows"));
        JSONArray tips = shown(r, "showTipNotification");
        assertEquals("此表已被引用。", tips.getJSONObject(0).getString("text"));
        assertEquals("后缀已存在。", tips.getJSONObject(1).getString("text"));
        JSONArray value = ((JSONObject) returned(r)).getJSONArray("value");
        assertEquals("B", value.getJSONObject(1).getString("Suffix"));
        // The second row keeps suffix B and gets a generated Id of 16 characters.
        assertEquals(16, value.getJSONObject(1).getString("Id").length());
        // Each pair is a suffix typed into a new row 1 and the tip expected on OK: a trailing l, a
        // digit, two letters and an empty suffix are each refused.
        for (String[] c : new String[][] { { "l", "不能以L结尾，与多语言表冲突。" }, { "1", "后缀必须为字母。" }, { "BC", "长度不能大于一。" }, { "", "后缀不能为空。" } }) {
            assertEquals(c[1], tip(run("split", "[['click','btnnew'],['setValue','suffix','" + c[0] + "',1],['setValue','description','x',1],['click','btnok']]")));
        }
        // A valid suffix with no description is refused as well.
        assertEquals("描述不能为空。", tip(run("split", "[['click','btnnew'],['setValue','suffix','C',1],['click','btnok']]")));
        // A newly added row can be selected and deleted, which leaves one row in the returned
        // value.
        JSONObject deleted = run("split", "[['click','btnnew'],['rowClick','entryentity',1],['click','btndel'],['click','btnok']]");
        assertEquals(1, ((JSONObject) returned(deleted)).getJSONArray("value").size());
    }

    @Test
    public void defaultValueBasedataReloadsThePickedRecordsName() throws Exception {
        // Opening with no actions loads the saved record's name, Acme.
        JSONObject opened = run("basedata", "[]");
        assertEquals("Acme", opened.getJSONObject("model").getString("name"));
        JSONObject r = run("basedata", null);
        // The picker lists records 1001 and 1002, and the result carries the number, name and id
        // of 1002.
        assertEquals("[1001,1002]", shown(r, "listRows").getJSONObject(0).getJSONArray("rows").toJSONString());
        assertEquals("{\"number\":\"C002\",\"name\":\"Beta\",\"id\":1002}", returned(r));
        // Emptying the name and confirming returns only the empty name, with no id or number.
        JSONObject cleared = run("basedata", "[['setValue','name',''],['operation','ok']]");
        assertEquals("{\"name\":\"\"}", returned(cleared));
    }

    @Test
    public void defaultValueBasedataFollowsTheFieldsFilter() throws Exception {
        JSONObject s = script("basedata");
        JSONObject ctx = s.getJSONObject("params").getJSONArray("Context").getJSONObject(0);
        // A filter row that excludes number C001 narrows the picker to record 1002.
        ctx.put("Filter", JSONObject.parseObject("{'_Type_':'FilterCondition','filter':'number 不等于 C001',"
                + "'filterRow':[{'fieldName':'number','compareType':'!=','value':[{'value':'C001'}]}]}"));
        assertEquals("[1002]", shown(run(s, "[['click','name']]"), "listRows").getJSONObject(0).getJSONArray("rows").toJSONString());
        // Once the filter text is a field-to-field comparison, clicking the name shows a tip and
        // opens no picker.
        ctx.getJSONObject("Filter").put("filter", "number 字段等于 name");
        JSONObject r = run(s, "[['click','name']]");
        assertEquals("当前过滤条件为“字段等于”，设置了该过滤条件之后不能设置默认值。", tip(r));
        assertEquals(0, shown(r, "showForm").size());
    }

    @Test
    public void multiCurrencyListsAmountColumnsWithTheirSavedState() throws Exception {
        JSONObject opened = run("mulcur", "[]");
        // Each amount column becomes one grid row with its caption, its entity (the header or the
        // Lines entry) and its saved enabled state; the first starts unchecked, while the run with
        // null returns it enabled.
        JSONArray rows = rows(opened, "entryentity");
        assertEquals(2, rows.size());
        assertEquals("Amount(amount)", rows.getJSONObject(0).getString("fieldname"));
        assertEquals("表头", rows.getJSONObject(0).getString("entityname"));
        assertEquals(false, rows.getJSONObject(0).getBoolean("checked"));
        assertEquals("Lines", rows.getJSONObject(1).getString("entityname"));
        JSONObject value = ((JSONObject) returned(run("mulcur", null))).getJSONObject("value");
        assertEquals(true, value.getJSONArray("MulCurrencyFields").getJSONObject(0).getBoolean("Enabled"));
    }

    @Test(expected = KDBizException.class)
    public void multiCurrencyNeedsABoundEntity() throws Exception {
        JSONObject s = script("mulcur");
        // Without EntityId on the first context item, the editor refuses to open with
        // KDBizException.
        s.getJSONObject("params").getJSONArray("context").getJSONArray(0).getJSONObject(0).remove("EntityId");
        run(s, "[]");
    }

    @Test
    public void orgRelationChecksItsInputAndReturnsTheRelationWithItsAlias() throws Exception {
        // With the scenario's default steps, the last error asks for the principal org field, yet
        // a relation is still returned. Its alias joins type, direction display and org name with
        // semicolons, and the second form it opened got a one-row value.
        JSONObject r = run("org", null);
        assertEquals("请选择委托方组织字段。", error(r));
        JSONObject back = ((JSONArray) returned(r)).getJSONObject(0);
        assertEquals("Sales;本组织是受托方;Org", back.getString("alias"));
        assertEquals("本组织是受托方", back.getJSONArray("value").getJSONObject(0).getJSONObject("Direct").getString("Display"));
        assertEquals(1, shown(r, "showForm").getJSONObject(1).getJSONObject("params").getJSONArray("value").size());
        // Picking type 02 but no direction is refused with the direction error.
        assertEquals("请选择业务协作关系方向。", error(run("org", "[['click','relationtype2'],['closedCallBack','selectRelationType',{'Number':'02','Name':'X'}],['click','btnok']]")));
        // Choosing fromorg renames the org field's caption and, with no type picked, is refused
        // with the type error.
        JSONObject fromOrg = run("org", "[['setValue','relationdirection','fromorg'],['click','btnok']]");
        assertEquals("受托方组织字段", shown(fromOrg, "setCaption").getJSONObject(0).getString("caption"));
        assertEquals("请选择业务协作类型。", error(fromOrg));
        // Confirming with nothing picked returns an entry whose value is null.
        assertNull(((JSONArray) returned(run("org", "[['click','btnok']]"))).getJSONObject(0).get("value"));
    }

    @Test
    public void orgRelationClearedInItsPickerIsAskedForAgain() throws Exception {
        // Shared steps: pickType selects type 01 with direction toorg, and pickOrg selects field
        // F1.
        String pickType = "['click','relationtype2'],['closedCallBack','selectRelationType',{'Number':'01','Name':'Sales'}],['setValue','relationdirection','toorg']";
        String pickOrg = "['click','orgfield2'],['closedCallBack','selectOrgField',{'Id':'F1','Number':'org','Name':'Org'}]";
        // A closedCallBack with 0 clears the earlier pick, so reopening and emptying the org
        // picker, or the type picker, brings back the matching error on OK.
        assertEquals("请选择委托方组织字段。", error(run("org", "[" + pickType + "," + pickOrg + ",['click','orgfield2'],['closedCallBack','selectOrgField',0],['click','btnok']]")));
        assertEquals("请选择业务协作类型。", error(run("org", "[" + pickType + ",['click','relationtype2'],['closedCallBack','selectRelationType',0]," + pickOrg + ",['click','btnok']]")));
    }

    @Test
    public void orgRelationRefusesTheMainOrgAndMutualRelations() throws Exception {
        JSONObject s = script("org");
        // itemId F1 names the field being edited; while MainOrg is in the entity meta, the
        // relation is refused as one set on the main org.
        s.getJSONObject("params").put("itemId", "F1");
        String actions = "[['setValue','relationtype2','Sales'],['setValue','relationdirection','toorg'],['setValue','orgfield2','Settle(settleorg)'],"
                + "['setValue','orgfield','{\"Id\":\"F2\",\"Number\":\"settleorg\",\"Name\":\"Settle\"}'],['click','btnok']]";
        assertEquals("主业务组织不允许配置委托关系。", error(run(s, actions)));
        // Without MainOrg, a relation already stored on the second context item that points back
        // at org makes the pair mutual, so it is refused and nothing is returned.
        s.getJSONObject("params").getJSONArray("entitymeta").getJSONObject(0).remove("MainOrg");
        s.getJSONObject("params").getJSONArray("context").getJSONArray(0).getJSONObject(1)
                .put("OrgRelation", JSONArray.parseArray("[{'Org':{'Number':'org'}}]"));
        JSONObject r = run(s, actions);
        assertTrue(error(r).startsWith("Settle(settleorg)中已配Org(org)的委托关系"));
        assertNull(returned(r));
    }

    @Test
    public void reportFilterFieldListsFieldsOfTheColumnsKind() throws Exception {
        JSONObject r = run("filterfield", null);
        // The opened editor preselects row 1, and the result is billno from the ds_sales data
        // source.
        assertEquals("[1]", shown(r, "selectRows").getJSONObject(0).getString("rows"));
        assertEquals("billno", ((JSONObject) returned(r)).getString("value"));
        assertEquals("ds_sales", rows(r, "dsfield").getJSONObject(0).getString("dsname"));
        JSONObject s = script("filterfield");
        // Pointing the item at a new number-filter column col2 leaves only the numeric field
        // amount listed, and OK then returns nothing.
        s.getJSONObject("params").getJSONObject("item").put("Id", "col2");
        s.getJSONObject("params").getJSONArray("formmeta").add(JSONObject.parseObject("{'_Type_':'CustomNumberFilterColumnAp','Id':'col2','ParentId':'R0'}"));
        JSONObject numbers = run(s, "[['click','btnok']]");
        assertEquals("amount", rows(numbers, "dsfield").getJSONObject(0).getString("fieldname"));
        assertEquals(1, rows(numbers, "dsfield").size());
        assertNull(returned(numbers));
    }
}
