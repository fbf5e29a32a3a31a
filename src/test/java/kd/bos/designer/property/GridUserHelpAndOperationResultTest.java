/*
 * Tests two dialogs. GridUserHelpPlugin fills fixed help texts into its fields on open.
 * ShowOperationResultPlugin builds its result list from an operation result that its parent
 * ide_operationedit page keeps under operationresult in the page cache, and it names successes
 * from the pkNumbers and billNos maps.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;

/** The grid help page and the operation result list. */
public class GridUserHelpAndOperationResultTest {

    @Test
    public void gridHelpFillsItsTexts() {
        IDataModel model = Forms.open("GridUserHelpPlugin", null).getModel();
        // Spot-checks three of the fixed texts, and checks the longest only by its prefix.
        assertEquals("复制文本", model.getValue("textfield31"));
        assertEquals("功能", model.getValue("textfield36"));
        assertTrue(model.getValue("textfield7111").toString().startsWith("在已选中单行或多行"));
    }

    private static FormView openResult(String cached) {
        FormView parent = Forms.open("ide_operationedit", null);
        if (cached != null) {
            parent.getPageCache().put("operationresult", cached);
        }
        // pkNumbers maps key 11 to bill number B-011, which the last setText call carries.
        return Forms.open("ShowOperationResultPlugin", "{'operateName':'Audit','pkNumbers':{'11':'B-011'}}", parent);
    }

    @Test
    public void operationResultListsErrorsAndSuccesses() {
        // The two errors come first: a plain message kept as it is, then a JSON message shown by
        // its msg part, with error status on row 1. Next comes one success row per key, named by
        // its bill number where billNos has one (11 → B-011) and by the bare id otherwise (12).
        FormView view = openResult("{'allErrorInfo':[{'message':'plain fault'},{'message':'{\"msgcode\":\"1\",\"msg\":\"coded fault\"}'}],"
                + "'successPkIds':[11,12],'billNos':{'11':'B-011'}}");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("listresults");
        assertEquals(4, rows.size());
        assertEquals("plain fault", rows.get(0).get("message"));
        assertEquals("coded fault", rows.get(1).get("message"));
        assertEquals("错误", rows.get(1).get("status"));
        assertEquals("B-011：执行成功。", rows.get(2).get("message"));
        assertEquals("12：执行成功。", rows.get(3).get("message"));
        assertEquals("B-011", Forms.last("setText").get("text"));
        view.click("btnok");
        assertTrue(view.isClosed());
    }

    @Test
    public void operationResultWithNothingCachedStaysEmpty() {
        // With nothing cached the list stays empty and no setText is sent.
        FormView view = openResult(null);
        assertEquals(0, view.getModel().getEntryEntity("listresults").size());
        assertNull(Forms.last("setText"));
    }
}
