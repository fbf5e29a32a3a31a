/*
 * Tests GridConfInitFieldPlugin, the editor of an entry's initial columns, against entry E1 with
 * columns qty, note and memo whose Visible flags differ. The editor builds its rows, their checked
 * flags and the disabled row from the entry's metadata and the saved value. btnallhide and
 * btnallshow toggle the checks, and OK returns the unchecked columns as fieldkey/isvisible pairs.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;

/** The editors of an entry's initial columns and a base data filter. */
public class FieldSettingEditorsTest {

    /**
     * qty is MustInput. memo's Visible lacks 'init' and entitymeta has no f3 for it, and the
     * editor lists only qty and note.
     */
    static final String ENTRY = "'formmeta':[{'_Type_':'BillFormAp','Id':'F0'},{'_Type_':'EntryAp','Id':'E1','ParentId':'F0'},"
            + "{'_Type_':'EntryFieldAp','Id':'fa1','ParentId':'E1','Key':'qty','Name':'Qty','FieldId':'f1','Visible':'new,init'},"
            + "{'_Type_':'EntryFieldAp','Id':'fa2','ParentId':'E1','Key':'note','Name':'Note','FieldId':'f2','Visible':'init'},"
            + "{'_Type_':'EntryFieldAp','Id':'fa3','ParentId':'E1','Key':'memo','Name':'Memo','FieldId':'f3','Visible':'edit'}],"
            + "'entitymeta':[{'_Type_':'BillEntity','Id':'F0'},{'_Type_':'EntryEntity','Id':'E1','ParentId':'F0'},"
            + "{'_Type_':'DecimalField','Id':'f1','ParentId':'E1','MustInput':true},{'_Type_':'TextField','Id':'f2','ParentId':'E1'}]";

    static FormView gridConf(String itemId, String value) {
        FormView designer = Forms.open("ide_formdesigner", null);
        // The context's first array names the form F0. itemId must be E1 for OK to return
        // anything; the E2 test shows the other case.
        return Forms.open("GridConfInitFieldPlugin", "{'itemId':'" + itemId + "','propertyName':'InitFields','context':[[{'Id':'F0'}]],"
                + ENTRY + ",'value':" + value + "}", designer);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> returned() {
        return (Map<String, Object>) Forms.last("returnDataToParent").get("data");
    }

    @Test
    public void initColumnsShowSavedHiddenOnesAndReturnTheUnchecked() {
        // The saved value hides note, so row 1 starts unchecked and OK returns just that one pair.
        FormView view = gridConf("E1", "[{'fieldkey':'note','isvisible':'false'}]");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("checked", 1));
        view.click("btnok");
        assertEquals("[{fieldkey=note, isvisible=false}]", String.valueOf(returned().get("value")));
    }

    @Test
    public void mustInputColumnsStayShownWhenAllAreHidden() {
        // Although qty is saved as hidden, it is MustInput, so it shows checked and its row 0 is
        // the one sent to setEnable.
        FormView view = gridConf("E1", "[{'fieldkey':'qty','isvisible':'false'}]");
        assertEquals(Boolean.TRUE, view.getModel().getValue("checked", 0));
        assertEquals(0, Forms.last("setEnable").get("row"));
        // Hide-all leaves the MustInput qty checked while note is unchecked, and show-all checks
        // note again.
        view.itemClick("advcontoolbarap", "btnallhide");
        assertEquals(Boolean.TRUE, view.getModel().getValue("checked", 0));
        assertEquals(Boolean.FALSE, view.getModel().getValue("checked", 1));
        view.itemClick("advcontoolbarap", "btnallshow");
        assertEquals(Boolean.TRUE, view.getModel().getValue("checked", 1));
    }

    @Test
    public void groupColumnsFollowTheGroupAndItsMustInputColumnStaysShown() {
        // Moves the columns under a group g1 inserted before fa1. The rows become grp, qty, note,
        // so the MustInput qty is now row 1: it is the row sent to setEnable and it stays checked
        // after hide-all.
        String group = ENTRY.replace("'ParentId':'E1','Key'", "'ParentId':'g1','Key'").replace("{'_Type_':'EntryFieldAp','Id':'fa1'",
                "{'_Type_':'EntryFieldGroupAp','Id':'g1','ParentId':'E1','Key':'grp','Name':'Grp','Visible':'init'},{'_Type_':'EntryFieldAp','Id':'fa1'");
        FormView view = Forms.open("GridConfInitFieldPlugin", "{'itemId':'E1','context':[[{'Id':'F0'}]]," + group + ",'value':[]}",
                Forms.open("ide_formdesigner", null));
        view.itemClick("advcontoolbarap", "btnallhide");
        assertEquals("[grp, qty, note]", view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("fieldkey")).collect(Collectors.toList()).toString());
        assertEquals(1, Forms.last("setEnable").get("row"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("checked", 1));
    }

    @Test
    public void initColumnsOfAnotherItemCloseWithoutReturning() {
        // E2 names no item of the entry's form, so OK closes the editor with no returnDataToParent
        // call.
        FormView view = gridConf("E2", "[]");
        view.click("btnok");
        assertNull(Forms.last("returnDataToParent"));
        assertTrue(view.isClosed());
    }
}
