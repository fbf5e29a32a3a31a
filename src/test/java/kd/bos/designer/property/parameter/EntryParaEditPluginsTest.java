/*
 * Tests the parameter editors of entry operations, each opened through the harness with an entity
 * context and, in some tests, a saved Parameter. The editors fill the OperateParam combo from the
 * entry types in the context and restore saved settings or apply defaults. The export editor edits
 * its plugin list through a child dialog.
 */
package kd.bos.designer.property.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;

/** The entry editors of delete, copy, new and export entry operations. */
public class EntryParaEditPluginsTest {
    /**
     * One context mixes a tree entry, a text field, a plain entry and a tree sub-entry, so each
     * test can see which kinds the combo accepts.
     */
    private static final String ENTRIES = "'MetaContext':[[{'_Type_':'TreeEntryEntity','Id':'tr','Name':'Tree'},"
            + "{'_Type_':'TextField','Id':'t','Name':'T'},{'_Type_':'EntryEntity','Id':'e1','Name':'Lines'},"
            + "{'_Type_':'TreeSubEntryEntity','Id':'ts','Name':'Tree sub'}]]";

    @Test
    public void delEntryOffersEntriesAndDefaultsFocusToPrevious() {
        IDataModel model = Forms.open("DelEntryParaEditPlugin", "{" + ENTRIES + "}").getModel();
        // The text field is left out, the first entry is the default choice, and the focus after
        // delete defaults to previous.
        assertEquals(Arrays.asList("tr", "e1", "ts"), Forms.comboValues("OperateParam"));
        assertEquals("tr", model.getValue("OperateParam"));
        assertEquals("previous", model.getValue("AfterDelRowFocus"));

        model = Forms.open("DelEntryParaEditPlugin", "{" + ENTRIES + ",'Parameter':{'EntryId':'e1','AfterDelRowFocus':'lostFocus'}}").getModel();
        // A saved Parameter overrides both defaults, with EntryId selecting e1.
        assertEquals("e1", model.getValue("OperateParam"));
        assertEquals("lostFocus", model.getValue("AfterDelRowFocus"));
    }

    @Test
    public void copyEntryRestoresSavedSettingsOrDefaults() {
        IDataModel model = Forms.open("CopyEntryParaEditPlugin", "{" + ENTRIES + "}").getModel();
        assertEquals(false, model.getValue("IsCopyRelateEntity"));
        // Without a saved Parameter, related entities are not copied and new rows go last.
        assertEquals("last", model.getValue("copyentrypos"));

        model = Forms.open("CopyEntryParaEditPlugin", "{" + ENTRIES
                + ",'Parameter':{'EntryId':'e1','IsCopyRelateEntity':true,'CopyEntryPos':'next'}}").getModel();
        assertEquals("e1", model.getValue("OperateParam"));
        assertEquals(true, model.getValue("IsCopyRelateEntity"));
        assertEquals("next", model.getValue("copyentrypos"));
    }

    @Test
    public void switchEntryViewLeavesOutTreeEntries() {
        Forms.open("NewEntryParaEditPlugin", "{" + ENTRIES + ",'OpType':'switchentryview'}");
        // For switchentryview the new-entry editor offers only the plain entry and drops both tree
        // kinds.
        assertEquals(Arrays.asList("e1"), Forms.comboValues("OperateParam"));
        // the export editor keeps tree sub-entries
        Forms.open("ExportEntryParaEditPlugin", "{" + ENTRIES + ",'OpType':'switchentryview'}");
        assertEquals(Arrays.asList("e1", "ts"), Forms.comboValues("OperateParam"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void exportEntryEditsPluginsInDialog() {
        FormView view = Forms.open("ExportEntryParaEditPlugin", "{" + ENTRIES + ",'formId':'bill1'}");
        // The plugin list starts as an empty JSON array.
        assertEquals("[]", view.getModel().getValue("plugins"));
        view.click("plugins");
        Map<String, Object> shown = Forms.last("showForm");
        assertEquals("ide_plugins", shown.get("formId"));
        Map<String, Object> params = (Map<String, Object>) shown.get("params");
        assertEquals("bill1", params.get("formId"));
        // The dialog receives the form id and the current, empty plugin list.
        assertEquals(0, ((List<?>) params.get("value")).size());

        FormView.closeWithData("selectServicePlugins", null);
        // Closing the dialog without data leaves the list unchanged.
        assertEquals("[]", view.getModel().getValue("plugins"));
        view.click("plugins");
        FormView.closeWithData("selectServicePlugins", com.alibaba.fastjson.JSON.parseObject("{'value':[{'ClassName':'a.B'}]}"));
        // Returned data replaces the list with its value array, stored as JSON text.
        assertEquals("[{\"ClassName\":\"a.B\"}]", view.getModel().getValue("plugins"));
        assertNull(Forms.last("showErrorNotification"));
    }
}
