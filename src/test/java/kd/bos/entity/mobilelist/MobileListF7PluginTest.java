/*
 * Opens the mobile list picker as a child of mobile bill 1 of form m_bill, whose bill type is
 * 1000, with bill type layouts switched on, and then ends the selection with various bill type
 * ids. Picking another type asks switchbilltype first: Yes re-opens the parent in that type's
 * mobile form and returns the data, while Cancel leaves the parent as it was. The same type, or an
 * empty pick, returns at once, and in every case the picker ends closed.
 */
package kd.bos.entity.mobilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;

/** The mobile list picker: it returns the picked rows, and asks before re-opening the bill in another bill type's layout. */
public class MobileListF7PluginTest {
    /**
     * The list parameter is JSON text nested inside JSON; originFieldKey names the bill's billtype
     * field, whose current id is 1000.
     */
    private static final String PARAM = "{'mobileListParam':'{\"_Type_\":\"MobileListParam\",\"primaryField\":\"name\",\"pageRow\":20,"
            + "\"listShowParameter\":{\"billFormId\":\"bos_billtype\",\"customParams\":{\"originFieldKey\":\"billtype\"}}}'}";

    private static FormView picker(FormView[] parent) {
        // Two bill types, each with its own mobile form, and one m_bill row of type 1000.
        Session.start("{'billTypeLayout':true}", "{'bos_billtype':[{'id':1000,'name':'Standard','mobformid':'m_bill'},"
                + "{'id':1001,'name':'Special','mobformid':'m_bill2'}],'m_bill':[{'id':1,'billno':'M-1','billtype':{'id':1000}}]}");
        // parent is an array so the caller can read the bill view the helper opened.
        parent[0] = Session.open(new MobileBillShowParameter(), "m_bill", "{'pkId':1}", null);
        return Session.open(new FormShowParameter(), "MobileListF7Plugin", PARAM, parent[0]);
    }

    @Test
    public void anotherBillTypeReopensTheBillInItsLayoutOnceConfirmed() {
        FormView[] parent = new FormView[1];
        FormView view = picker(parent);
        // 1001 differs from the bill's 1000, so nothing is returned before the answer.
        view.endSelect("mobilelistap", Arrays.asList(1001));
        assertEquals("switchbilltype", Forms.last("showConfirm").get("callbackId"));
        assertNull(Forms.last("returnDataToParent"));
        FormView.answerConfirm("switchbilltype", MessageBoxResult.Yes);
        // Yes rewrites the parent's show parameter in place: the new form, the type id as text,
        // shown in the current form, with the layout call source.
        MobileBillShowParameter p = (MobileBillShowParameter) parent[0].getFormShowParameter();
        assertEquals("m_bill2", p.getFormId());
        assertEquals("1001", p.getBillTypeId());
        assertEquals(ShowType.InCurrentForm, p.getOpenStyle().getShowType());
        assertEquals("billType_showLayoutForm", p.getCustomParam("bos_call_source_type"));
        assertEquals(1, ((List<?>) Forms.last("returnDataToParent").get("data")).size());
        assertTrue(view.isClosed());
    }

    @Test
    public void theSameBillTypeOrAClearedOneIsReturnedAtOnce() {
        FormView[] parent = new FormView[1];
        FormView view = picker(parent);
        view.endSelect("mobilelistap", Arrays.asList(1000));
        assertNull(Forms.last("showConfirm"));
        assertTrue(view.isClosed());
        view = picker(parent);
        // An empty pick returns an empty list.
        view.endSelect("mobilelistap", Collections.emptyList());
        assertEquals(Collections.emptyList(), Forms.last("returnDataToParent").get("data"));
        view = picker(parent);
        view.endSelect("mobilelistap", Arrays.asList(1001));
        // Cancel keeps the parent on m_bill.
        FormView.answerConfirm("switchbilltype", MessageBoxResult.Cancel);
        assertEquals("m_bill", parent[0].getFormShowParameter().getFormId());
        assertTrue(view.isClosed());
    }
}
