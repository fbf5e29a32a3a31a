/*
 * Tests the freeze-column editor of a mobile table. The editor lists the table's columns from
 * context, with flags for frozen on the left and on the right, and sends one record per listed
 * column when OK is clicked. Ticking a column's left freeze is expected to tick the columns before
 * it, unticking is expected to untick the columns after it, and a right freeze on the same columns
 * is not kept.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;

/** The mobile table's freeze-column editor (MobileGridFieldsControlPlugin). */
public class MobileGridFieldsControlPluginTest {
    /**
     * Table t1 holds columns a, fseq, b and c in that order. Only a, b and c come back from the
     * editor.
     */
    private static final String TABLE = "'context':[{'_Type_':'MobileFormAp','Id':'f1'},{'_Type_':'MobTableAp','Id':'t1','ParentId':'f1'},"
            + "{'_Type_':'ControlAp','Id':'a','Key':'a','Name':'A','ParentId':'t1'},{'_Type_':'ControlAp','Id':'s','Key':'fseq','ParentId':'t1'},"
            + "{'_Type_':'ControlAp','Id':'b','Key':'b','Name':'B','ParentId':'t1'},{'_Type_':'ControlAp','Id':'c','Key':'c','Name':'C','ParentId':'t1'}]";

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> returned() {
        return (List<Map<String, Object>>) ((Map<String, Object>) Forms.last("returnDataToParent").get("data")).get("value");
    }

    @Test
    public void freezeTicksTheColumnsBeforeAndRefusesBothSides() {
        // The designer's page id is passed in so the editor can find its parent.
        FormView designer = Forms.open("ide_designer", null);
        FormView view = Forms.open("MobileGridFieldsControlPlugin", "{'designerPageId':'" + designer.getPageId() + "','itemId':'t1',"
                + "'value':[{'freezelistkey':'a','isfreeze':'true','isfreezer':'false'}]," + TABLE + "}", designer);
        // Row index 2 is column c, so freezing it is expected to tick a and b as well.
        view.postBack("isfreeze", true, 2);
        // Right-freezing rows 2 and 1 while they are left-frozen is expected not to take effect;
        // every isfreezer stays false.
        view.postBack("isfreezer", true, 2);
        view.postBack("isfreezer", true, 1);
        view.click("btnok");
        List<Map<String, Object>> value = returned();
        assertEquals(3, value.size());
        assertEquals("a,true,false", value.get(0).get("freezelistkey") + "," + value.get(0).get("isfreeze") + "," + value.get(0).get("isfreezer"));
        assertEquals("b,true,false", value.get(1).get("freezelistkey") + "," + value.get(1).get("isfreeze") + "," + value.get(1).get("isfreezer"));
        assertEquals("c,true,false", value.get(2).get("freezelistkey") + "," + value.get(2).get("isfreeze") + "," + value.get(2).get("isfreezer"));
    }

    @Test
    public void unfreezingUnticksTheColumnsAfter() {
        // Column c starts frozen, so on opening a, b and c are all frozen.
        FormView view = Forms.open("MobileGridFieldsControlPlugin", "{'itemId':'t1','value':[{'freezelistkey':'c','isfreeze':'true'}]," + TABLE + "}");
        // Unfreezing row 0 (column a) unticks every column after it, so all three come back false.
        view.postBack("isfreeze", false, 0);
        view.click("btnok");
        assertEquals("false,false,false", returned().get(0).get("isfreeze") + "," + returned().get(1).get("isfreeze") + "," + returned().get(2).get("isfreeze"));
        // The freeze column's header is expected to be set to 列冻结.
        assertEquals("列冻结", Forms.last("setColumnProperty").get("value"));
    }
}
