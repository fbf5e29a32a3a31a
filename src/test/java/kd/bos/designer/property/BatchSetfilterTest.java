/*
 * Drives the batch scheme filter field picker through the Forms helper. Each test opens a form
 * designer as the parent, then opens ide_batchsetfilter with a three-item scheme filter tree and a
 * context holding one scheme filter column on date. It then checks tree nodes, clicks buttons and
 * reads model rows and the last recorded client calls. The formid param picks where the first
 * chosen rows come from: the 'fields' string for the compare type config, and the context's column
 * otherwise.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;

/** The scheme filter field picker: a checkbox tree kept in step with the grid of chosen fields. */
public class BatchSetfilterTest {

    /**
     * The params are single-quoted JSON, and 'more' is spliced in just before the closing brace,
     * so it must be empty or start with a comma.
     */
    private static FormView open(String formId, String more) {
        FormView designer = Forms.open("ide_formdesigner", null);
        return Forms.open("ide_batchsetfilter", "{'itemId':'x','metaType':'m','formid':'" + formId + "',"
                + "'schemefilter':{'Id':'root','Name':'Fields','Items':["
                + "{'Id':'amount','Name':'Amount','Type':'Field','DataType':'decimal','SchemeFilterApType':'SchemeFilterColumnAp'},"
                + "{'Id':'date','Name':'Date','Type':'Field','DataType':'date','SchemeFilterApType':'SchemeFilterColumnAp'},"
                + "{'Id':'seq','Name':'Seq','Type':'Field','SeqType':'EntitySeq'}]},"
                + "'context':[{'Id':'list1','_Type_':'BillListAp'},{'Id':'schemefilterview','ParentId':'list1','_Type_':'SchemeFilterViewAp'},"
                + "{'Id':'c1','ParentId':'schemefilterview','_Type_':'SchemeFilterColumnAp','FieldName':'date'}]" + more + "}", designer);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void compareTypeFieldsArePreselectedAndCheckedOnesAdded() {
        // 'fields':'amount' makes amount row 0 of the chosen grid.
        FormView view = open("bos_comparetypeconfig", ",'fields':'amount'");
        assertEquals("amount", view.getModel().getValue("ftname", 0));
        // Checking date appends it after amount. Submit therefore returns two items with date at
        // index 1, whose Name comes from the tree item and whose Type is the item's
        // SchemeFilterApType.
        view.treeNodeCheck("fieldtree", "date", true);
        view.click("fsubmit");
        // The returned list sits under data.value of the last returnDataToParent call.
        List<Map<String, Object>> value = (List<Map<String, Object>>) ((Map<String, Object>) Forms.last("returnDataToParent")
                .get("data")).get("value");
        assertEquals(2, value.size());
        assertEquals("Date", value.get(1).get("Name"));
        assertEquals("SchemeFilterColumnAp", value.get(1).get("Type"));
        assertTrue(view.isClosed());
    }

    @Test
    public void schemeColumnsArePreselectedAndRemovingNeedsASelectedRow() {
        // With the picker's own id as formid, the context column on date gives the single
        // preselected row.
        FormView view = open("ide_batchsetfilter", "");
        assertEquals(1, view.getModel().getEntryRowCount("ftargetprops"));
        // With no row selected, remove only shows the tip and leaves the grid as it is.
        view.click("btnremove");
        assertEquals("请选择要移除的行。", Forms.last("showTipNotification").get("text"));
        // After the click on row 0 the grid is empty, and uncheckNodes names date, so the tree
        // follows the grid.
        view.rowClick("ftargetprops", 0, true);
        assertEquals(0, view.getModel().getEntryRowCount("ftargetprops"));
        assertEquals("[date]", Forms.last("uncheckNodes").get("nodeIds").toString());
        // Checking and then unchecking amount adds its row and removes it again, leaving the grid
        // empty.
        view.treeNodeCheck("fieldtree", "amount", true);
        view.treeNodeCheck("fieldtree", "amount", false);
        assertEquals(0, view.getModel().getEntryRowCount("ftargetprops"));
    }
}
