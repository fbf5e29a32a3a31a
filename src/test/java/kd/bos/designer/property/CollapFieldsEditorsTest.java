/*
 * Tests two fold summary pickers. CollapFieldsPlugin finds its designer by designerPageId and
 * reads the panel from a propEventParam that the test caches in that designer's page cache.
 * FlatCollapFieldsplugin instead gets form items, the edited item and entity items in its
 * 'context' param. Both pickers are driven by tree checks, tree clicks or row clicks, and they
 * return a ';'-joined alias plus a value list through returnDataToParent. Both refuse more than
 * seven fields with a tip and stay open.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;

/** The fold summary pickers of a collapsible panel and of a flat entry panel: at most 7 fields. */
public class CollapFieldsEditorsTest {

    /** The form designer with a property event cached for a panel p1 holding fields fa1..faN. */
    static FormView designerWithPanel(int fields) {
        // fa0 is always added as a picture field on p1, so 'fields' counts only the amount fields.
        // For example, fields=2 puts fa0, fa1 and fa2 on the panel, yet checking the root yields
        // only two rows.
        StringBuilder form = new StringBuilder("[{'Id':'form1','_Type_':'BillFormAp'},{'Id':'p1','ParentId':'form1','_Type_':'FlexPanelAp'}");
        StringBuilder entity = new StringBuilder("[{'Id':'E1','_Type_':'BillEntity'},{'Id':'f0','_Type_':'PictureField'}");
        form.append(",{'Id':'fa0','ParentId':'p1','_Type_':'FieldAp','FieldId':'f0','Key':'pic','Name':'Pic'}");
        for (int i = 1; i <= fields; i++) {
            form.append(",{'Id':'fa" + i + "','ParentId':'p1','_Type_':'FieldAp','FieldId':'f" + i + "','Key':'k" + i + "','Name':'F" + i + "'}");
            entity.append(",{'Id':'f" + i + "','_Type_':'AmountField'}");
        }
        FormView designer = Forms.open("ide_formdesigner", null);
        // Parsing and re-serializing turns the single-quoted text into standard JSON before it is
        // cached under propEventParam.
        designer.getPageCache().put("propEventParam", JSON.toJSONString(JSON.parse("{'item':{'Id':'p1'},'formmeta':" + form
                + "],'entitymeta':" + entity + "]}")));
        return designer;
    }

    static FormView collap(int fields, String value) {
        FormView designer = designerWithPanel(fields);
        // 'value' is spliced in raw, so callers pass either "null" or a JSON array of saved items.
        return Forms.open("CollapFieldsPlugin", "{'designerPageId':'" + designer.getPageId()
                + "','itemId':'p1','propertyName':'CollapFields','value':" + value + "}", designer);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> returned() {
        return (Map<String, Object>) Forms.last("returnDataToParent").get("data");
    }

    @Test
    public void collapFieldsPickFromTheDesignersPanel() {
        // The saved fa2 gives one starting row, and checking fa1 appends a second.
        FormView view = collap(3, "[{'Id':'fa2'}]");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        view.treeNodeCheck("treeviewap", "fa1", true);
        // After this row click the dialog is closed. The alias joins the names in row order
        // (F2;F1), and each value item carries its index as Seq, so item 1 has Seq 1.
        view.rowClick("entryentity", 0, true);
        assertEquals("F2;F1", returned().get("alias"));
        List<Map<String, Object>> value = (List<Map<String, Object>>) returned().get("value");
        assertEquals(1, value.get(1).get("Seq"));
        assertTrue(view.isClosed());
    }

    @Test
    public void collapFieldsSkipsUnsupportedFieldsAndResets() {
        // With no saved value, checking the root adds fa1 and fa2 but not the picture field fa0.
        FormView view = collap(2, "null");
        view.treeNodeCheck("treeviewap", "_rootNode_", true);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Unchecking fa1 drops its row, so fa2 moves up to row 0.
        view.treeNodeCheck("treeviewap", "fa1", false);
        assertEquals("fa2", view.getModel().getValue("id", 0));
        // Reset returns an empty alias and an empty value list.
        view.click("reset");
        assertEquals("", returned().get("alias"));
        assertTrue(((List<?>) returned().get("value")).isEmpty());
    }

    @Test
    public void collapFieldsRefusesMoreThanSeven() {
        // Eight fields with the head node checked means eight rows, one over the limit, so OK
        // shows the tip and the dialog stays open.
        FormView view = collap(8, "null");
        view.treeNodeCheck("treeviewap", "_headNode_", true);
        view.click("btnok");
        assertEquals("“折叠摘要”的字段数不能超过7个。", Forms.last("showTipNotification").get("text"));
        assertFalse(view.isClosed());
    }

    static FormView flat(String value) {
        FormView designer = Forms.open("ide_formdesigner", null);
        // The flat panel flat1 and nine entry fields sit under e1: a picture field plus text
        // fields fa1..fa8, with keys k1..k8 and names F1..F8.
        StringBuilder form = new StringBuilder("[{'Id':'flat1','ParentId':'e1','_Type_':'FlatFieldAp','Key':'flat'},"
                + "{'Id':'pic','ParentId':'e1','_Type_':'EntryFieldAp','Key':'picturefield1','Name':'Pic'}");
        StringBuilder entity = new StringBuilder("[{'Id':'pic','_Type_':'PictureField'}");
        for (int i = 1; i <= 8; i++) {
            form.append(",{'Id':'fa" + i + "','ParentId':'e1','_Type_':'EntryFieldAp','Key':'k" + i + "','Name':'F" + i + "'}");
            entity.append(",{'Id':'fa" + i + "','_Type_':'TextField'}");
        }
        // The context is three arrays: the form items, the edited item flat1, and the entity
        // items.
        return Forms.open("FlatCollapFieldsplugin", "{'itemId':'flat1','propertyName':'CollapFields','value':" + value
                + ",'context':[" + form + "],[{'Id':'flat1'}]," + entity + "]]}", designer);
    }

    @Test
    public void flatCollapFieldsPickOneEntryField() {
        // With fa1 and fa2 saved, the tree focuses the first saved node.
        FormView view = flat("[{'Id':'fa1'},{'Id':'fa2'}]");
        assertEquals("fa1", Forms.last("focusNode").get("nodeId"));
        // After a click on fa3 the grid holds a single row, and OK returns alias F3 and the
        // field's Key k3.
        view.treeNodeClick("treeview", "fa3", false);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        view.click("btnok");
        assertEquals("F3", returned().get("alias"));
        assertEquals("k3", ((List<Map<String, Object>>) returned().get("value")).get(0).get("Key"));
    }

    @Test
    public void flatCollapFieldsRefusesMoreThanSeven() {
        // Builds a saved value naming all eight fields, with commas only after the first.
        StringBuilder value = new StringBuilder("[");
        for (int i = 1; i <= 8; i++) {
            value.append(i > 1 ? "," : "").append("{'Id':'fa" + i + "'}");
        }
        FormView view = flat(value + "]");
        // Eight saved fields is one over the limit, so the row click brings up the tip and the
        // dialog stays open.
        view.rowClick("entryentity", 0, true);
        assertEquals("“折叠摘要”的字段数不能超过7个。", Forms.last("showTipNotification").get("text"));
        assertFalse(view.isClosed());
    }
}
