/*
 * Drives the function parameter forms in sessions started from a context and a store given as
 * JSON. Each form refuses ok with a tip until its inputs are set, and otherwise returns the built
 * function text to its parent; the TO_DATE tests fix the clock through 'now', and the
 * GET_FIELD_VALUE tests pick entity, field and filter value through child forms.
 */
package kd.bos.designer.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The function parameter forms build their function text from the user's choices, or say what is missing. */
public class FuncParamPluginsTest {

    @Test
    public void toDateBuildsTodayInTheSystemZoneAndNeedsADate() {
        // The context fixes the clock and the system zone UTC+8, which the store maps to
        // GMT+08:00.
        Session.start("{'now':'1714521600000','timezone':'UTC+8'}", "{'inte_timezone':[{'id':1,'number':'UTC+8','timezone':'GMT+08:00'}]}");
        FormView view = Session.open("ToDatePlugin", "{'funcId':'TO_DATE','formLayoutScheme':'true'}");
        // With formLayoutScheme set, no visibility change is made on open.
        assertNull(Forms.last("setVisible"));
        assertNull(view.invokeOperation("ok"));
        assertEquals("请填写日期时间。", Forms.last("showTipNotification").get("text"));
        view.click("btntoday");
        view.invokeOperation("ok");
        // The today button fills the date, so ok returns it with its yyyy-MM-dd pattern and the
        // zone number, and the same text becomes the default value.
        assertEquals("TO_DATE('2024-05-01', 'yyyy-MM-dd', 'UTC+8')", Forms.last("returnDataToParent").get("data"));
        assertEquals(Forms.last("returnDataToParent").get("data"), view.getModel().getValue("defaultvalue"));
    }

    @Test
    public void toDateNowIsFormattedInTheChosenZone() {
        Session.start("{'now':'1714521600000'}", "{'inte_timezone':[{'id':2,'number':'UTC+9','timezone':'GMT+09:00'}]}");
        FormView view = Session.open("ToDatePlugin", "{'funcId':'TO_DATE'}");
        view.getModel().setValue("intetimezone", 2);
        view.click("btnnow");
        // The fixed clock is midnight in UTC, so in the chosen GMT+09:00 zone it reads nine
        // o'clock, and the pattern gains a time part.
        assertEquals("2024-05-01 09:00:00", view.getModel().getValue("datetime"));
        assertEquals("yyyy-MM-dd HH:mm:ss", view.getModel().getValue("formatstring"));
    }

    @Test
    public void convertTimeTakesOnlyDatesWithOneSeparator() {
        Session.start("{}", "{}");
        FormView view = Session.open("ConvertTimeByStringPlugin", "{'funcId':'CONVERT_TIME'}");
        view.invokeOperation("ok");
        assertEquals("请填写参数项。", Forms.last("showTipNotification").get("text"));
        // A value mixing '-' and '/' is rejected; one separator throughout, as in the next value,
        // is accepted.
        view.getModel().setValue("datetime", "2024-05/01");
        assertNull(view.invokeOperation("ok"));
        assertEquals("格式错误，格式支持yyyy-M-d或者yyyy/MM/dd。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("datetime", "2024/5/1");
        view.invokeOperation("ok");
        assertEquals("CONVERT_TIME('2024/5/1')", Forms.last("returnDataToParent").get("data"));
    }

    /**
     * Entity object E1 has the number demo_bill, which the built text uses; the demo_bill rows
     * feed the filter value list.
     */
    private static final String STORE = "{'bos_entityobject':[{'id':'E1','number':'demo_bill'}],"
            + "'demo_bill':[{'id':100,'billno':'B-1','name':''},{'id':101,'billno':'B-2'}]}";

    /**
     * Opens the field value form, checks that picking a property needs an entity, then picks E1,
     * billno as the returned field and the given filter field.
     */
    private static FormView fieldsPicked(String filterField) {
        FormView view = Session.open("GetFieldValuePlugin", "{'funcId':'GET_FIELD_VALUE'}");
        view.click("propertynamedesc");
        assertEquals("请选择单据。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("entitynumber", "E1");
        view.click("propertynamedesc");
        FormView.closeWithData("propertyname", new com.alibaba.fastjson.JSONObject().fluentPut("text", "No").fluentPut("id", "billno"));
        view.click("filterpropdesc");
        FormView.closeWithData("filterpropname", new com.alibaba.fastjson.JSONObject().fluentPut("text", "F").fluentPut("id", filterField));
        return view;
    }

    @Test
    public void getFieldValueBuildsAConstantFromAPickedRow() {
        Session.start("{}", STORE);
        FormView view = fieldsPicked("id");
        view.invokeOperation("ok");
        assertEquals("请填写参数项。", Forms.last("showTipNotification").get("text"));
        view.click("filtervaluedesc");
        ListView list = (ListView) SessionManager.getCurrent().getActiveView();
        list.select(Arrays.asList(100));
        list.returnSelection();
        // Filtering by id lets the value be picked from the list: the field shows billno B-1 while
        // the text uses id 100.
        assertEquals("B-1", view.getModel().getValue("filtervaluedesc"));
        view.invokeOperation("ok");
        assertEquals("GET_FIELD_VALUE('demo_bill', 'billno', 'id', '100')", Forms.last("returnDataToParent").get("data"));
    }

    @Test
    public void getFieldValueConstantsOfOtherFieldsAreTypedAndVariablesArePicked() {
        Session.start("{}", STORE);
        FormView view = fieldsPicked("billno");
        view.click("filtervaluedesc");
        // For a filter field other than id no list opens and the tip asks for a typed constant.
        assertEquals("请手工录入常量值。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("filtervaluedesc", "B-2");
        view.invokeOperation("ok");
        assertEquals("GET_FIELD_VALUE('demo_bill', 'billno', 'billno', 'B-2')", Forms.last("returnDataToParent").get("data"));

        // A second form opened with entityItems allows a variable, whose picker receives the
        // entity key demo_bill.
        FormView var = Session.open(new kd.bos.form.FormShowParameter(), "GetFieldValuePlugin",
                "{'funcId':'GET_FIELD_VALUE','entityItems':[{'Key':'demo_bill'}]}", null);
        var.getModel().setValue("valuetype", "variable");
        var.click("filtervaluedesc");
        Map<?, ?> params = (Map<?, ?>) Forms.last("showForm").get("params");
        assertEquals("demo_bill", params.get("entitynumber"));
        // The chosen variable's id, not its text, becomes the filter value.
        FormView.closeWithData("filtervalue", new com.alibaba.fastjson.JSONObject().fluentPut("text", "Bill id").fluentPut("id", "$.id"));
        assertEquals("$.id", var.getModel().getValue("filtervalue"));
    }
}
