/*
 * Drives the referenced-properties editor for a basedata field cust that points at entity B1. open
 * sets the account on the request context, optionally caches a limit for that account, reloads the
 * metadata of B1 and of the currency entity C1, and opens the editor with the current list as its
 * value. check ticks or unticks a node of the field tree. returnedNames reads the Name of each
 * property in the first returned change. Price names currency as its control property, which is
 * why picking price leads to the suggestion of currency.amtprecision.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.designer.Forms;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The referenced properties of a basedata field: picked from the referenced entity's tree, within a limit, with control fields suggested. */
public class RefPropsEditTest {
    /**
     * B1 has number, name, price and currency fields; the currency field references C1, which has
     * amtprecision and name.
     */
    private static final String META = "[{'_Type_':'EntityMetadata','Id':'B1','Key':'bd_x','Items':[{'_Type_':'BaseEntity','Id':'B1','Key':'bd_x'},"
            + "{'_Type_':'TextField','Id':'x1','Key':'number','Name':'Number','ParentId':'B1'},{'_Type_':'TextField','Id':'x2','Key':'name','Name':'Name','ParentId':'B1'},"
            + "{'_Type_':'DecimalField','Id':'x3','Key':'price','Name':'Price','ParentId':'B1','ControlPropName':'currency'},"
            + "{'_Type_':'CurrencyField','Id':'x4','Key':'currency','Name':'Currency','ParentId':'B1','BaseEntityId':'C1'}]},{'_Type_':'FormMetadata','Id':'B1','Key':'bd_x'},"
            + "{'_Type_':'EntityMetadata','Id':'C1','Key':'bd_currency','Items':[{'_Type_':'BaseEntity','Id':'C1','Key':'bd_currency'},"
            + "{'_Type_':'IntegerField','Id':'y1','Key':'amtprecision','Name':'Precision','ParentId':'C1'},{'_Type_':'TextField','Id':'y2','Key':'name','Name':'Name','ParentId':'C1'}]}]";

    @SuppressWarnings("unchecked")
    private static FormView open(String value, String limit) {
        FormView designer = Forms.open("ide_designer", null);
        // a1 is the account that prefixes the limit key below.
        RequestContext.set(JSON.parseObject("{'account':'a1'}"));
        if (limit != null) {
            // The limit is stored as a string under the account-prefixed key, in the cache named
            // here.
            MemoryStore.get().cache("BASEDATA_REFERENCING_PROPERTY ").put("a1.refMaxQuantity", limit);
        }
        // Clears earlier metadata, so each open loads exactly these two entities.
        MetadataDao.reset();
        MetadataDao.load((List<Map<String, Object>>) (List<?>) JSON.parseArray(META));
        // The context's first list holds the field, its second the entity E1.
        return Forms.open("RefPropsEdit", "{'context':[[{'_Type_':'BasedataField','Id':'f1','Key':'cust','BaseEntityId':'B1'}],[{'Id':'E1'}]],"
                + "'itemId':'f1','value':" + value + ",'metaType':'entitymeta','propertyName':'RefProps'}", designer);
    }

    private static void check(FormView view, String node, boolean checked) {
        ((TreeView) view.getControl("fieldtree")).fireTreeNodeCheck(node, checked);
    }

    @SuppressWarnings("unchecked")
    private static String returnedNames() {
        List<Map<String, Object>> data = (List<Map<String, Object>>) Forms.last("returnDataToParent").get("data");
        // data.get(0) is the first change, and its value is the list of referenced properties.
        return ((List<Map<String, Object>>) data.get(0).get("value")).stream().map(m -> m.get("Name")).collect(java.util.stream.Collectors.toList()).toString();
    }

    @Test
    public void pickedPropertiesAreSentAfterTheSuggestedControlFieldsAreAccepted() {
        FormView view = open("[{'Name':'number'}]", null);
        // The existing value appears as the first target row.
        assertEquals("number", view.getModel().getValue("ftname", 0));
        check(view, "price", true);
        view.click("btnok");
        // OK with price picked asks whether to add the related field, naming Price.
        assertEquals("为保证{Price}正确显示源单精度，建议勾选关联字段，是否确认勾选？", Forms.last("showConfirm").get("text"));
        // Answering yes adds currency.amtprecision; the second OK returns number, price and then
        // that field.
        FormView.answerConfirm("addControlProp", MessageBoxResult.Yes);
        view.click("btnok");
        assertEquals("[number, price, currency.amtprecision]", returnedNames());
    }

    @Test
    public void refusingTheSuggestionSendsThePickAsItIs() {
        FormView view = open("[]", null);
        check(view, "price", true);
        view.click("btnok");
        // Answering No sends the pick at once, with no second OK.
        FormView.answerConfirm("addControlProp", MessageBoxResult.No);
        assertEquals("[price]", returnedNames());
    }

    @Test
    public void theLimitRefusesOneMoreUnlessTheGivenOnesExceedItAlready() {
        // With limit 2 and number already given, name brings the count to 2, and price would make
        // 3, so the error shows and the rows stay at 2.
        FormView view = open("[{'Name':'number'}]", "2");
        check(view, "name", true);
        check(view, "price", true);
        assertEquals("已选择的引用属性数量超过2个，请减少引用数量。", Forms.last("showErrorNotification").get("text"));
        assertEquals(2, view.getModel().getEntryRowCount("ftargetprops"));
        // The three given properties already exceed the limit of 2, yet OK returns all of them.
        view = open("[{'Name':'number'},{'Name':'name'},{'Name':'currency.name'}]", "2");
        view.click("btnok");
        assertEquals("[number, name, currency.name]", returnedNames());
    }

    @Test
    public void removingNeedsARowAndUnchecksItsNode() {
        FormView view = open("[{'Name':'number'},{'Name':'name'}]", null);
        // With no row selected, removing shows a tip.
        view.click("btnremove");
        assertEquals("请选择要移除的行。", Forms.last("showTipNotification").get("text"));
        // Double clicking row 0 removes number and unchecks its node, so only name stays checked.
        view.rowClick("ftargetprops", 0, true);
        assertEquals("[name]", ((TreeView) view.getControl("fieldtree")).getTreeState().getCheckedNodeIds().toString());
        view.click("btnok");
        assertEquals("[name]", returnedNames());
    }
}
