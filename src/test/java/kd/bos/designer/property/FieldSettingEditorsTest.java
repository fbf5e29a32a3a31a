package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.mvc.form.FormView;

/** The editors of an entry's initial columns, a base data filter, and the list designer's dialog parameters. */
public class FieldSettingEditorsTest {

    static final String ENTRY = "'formmeta':[{'_Type_':'BillFormAp','Id':'F0'},{'_Type_':'EntryAp','Id':'E1','ParentId':'F0'},"
            + "{'_Type_':'EntryFieldAp','Id':'fa1','ParentId':'E1','Key':'qty','Name':'Qty','FieldId':'f1','Visible':'new,init'},"
            + "{'_Type_':'EntryFieldAp','Id':'fa2','ParentId':'E1','Key':'note','Name':'Note','FieldId':'f2','Visible':'init'},"
            + "{'_Type_':'EntryFieldAp','Id':'fa3','ParentId':'E1','Key':'memo','Name':'Memo','FieldId':'f3','Visible':'edit'}],"
            + "'entitymeta':[{'_Type_':'BillEntity','Id':'F0'},{'_Type_':'EntryEntity','Id':'E1','ParentId':'F0'},"
            + "{'_Type_':'DecimalField','Id':'f1','ParentId':'E1','MustInput':true},{'_Type_':'TextField','Id':'f2','ParentId':'E1'}]";

    static FormView gridConf(String itemId, String value) {
        FormView designer = Forms.open("ide_formdesigner", null);
        return Forms.open("GridConfInitFieldPlugin", "{'itemId':'" + itemId + "','propertyName':'InitFields','context':[[{'Id':'F0'}]],"
                + ENTRY + ",'value':" + value + "}", designer);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> returned() {
        return (Map<String, Object>) Forms.last("returnDataToParent").get("data");
    }

    @Test
    public void initColumnsShowSavedHiddenOnesAndReturnTheUnchecked() {
        FormView view = gridConf("E1", "[{'fieldkey':'note','isvisible':'false'}]");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("checked", 1));
        view.click("btnok");
        assertEquals("[{fieldkey=note, isvisible=false}]", String.valueOf(returned().get("value")));
    }

    @Test
    public void mustInputColumnsStayShownWhenAllAreHidden() {
        FormView view = gridConf("E1", "[{'fieldkey':'qty','isvisible':'false'}]");
        assertEquals(Boolean.TRUE, view.getModel().getValue("checked", 0));
        assertEquals(0, Forms.last("setEnable").get("row"));
        view.itemClick("advcontoolbarap", "btnallhide");
        assertEquals(Boolean.TRUE, view.getModel().getValue("checked", 0));
        assertEquals(Boolean.FALSE, view.getModel().getValue("checked", 1));
        view.itemClick("advcontoolbarap", "btnallshow");
        assertEquals(Boolean.TRUE, view.getModel().getValue("checked", 1));
    }

    @Test
    public void groupColumnsFollowTheGroupAndItsMustInputColumnStaysShown() {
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
        FormView view = gridConf("E2", "[]");
        view.click("btnok");
        assertNull(Forms.last("returnDataToParent"));
        assertTrue(view.isClosed());
    }

    static BillListCDWDesignerPlugin listDesigner(String entityItems) {
        FormView view = Forms.open("BillListCDWDesignerPlugin", null);
        view.getPageCache().put("context", JSON.toJSONString(JSON.parse(entityItems)));
        return (BillListCDWDesignerPlugin) view.getPlugins().get(0);
    }

    static FormShowParameter dialog(String formId, String params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getCustomParams().putAll(JSON.parseObject(params));
        return p;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listFilterFieldsLeaveOutEncryptedSequenceDivisionAndTimeFieldsOfTheHeader() {
        BillListCDWDesignerPlugin plugin = listDesigner("[{'_Type_':'BillEntity','Id':'E1','Key':'bill'},"
                + "{'_Type_':'TextField','Id':'f1','ParentId':'E1','Key':'a'},{'_Type_':'TextField','Id':'f2','ParentId':'E1','Key':'t','DataType':'time'},"
                + "{'_Type_':'TextField','Id':'f3','ParentId':'E1','Key':'e','Encrypt':true},{'_Type_':'TextField','Id':'f4','ParentId':'E1','Key':'d','ClientType':'admindivision'},"
                + "{'_Type_':'TextField','Id':'f5','ParentId':'E1','Key':'s','SeqType':'EntitySeq'},{'_Type_':'EntryEntity','Id':'EN','ParentId':'E1','Key':'entry'},"
                + "{'_Type_':'TextField','Id':'f6','ParentId':'EN','Key':'et','ClientType':'time'}]");
        FormShowParameter p = dialog("bos_comparetypeconfig", "{}");
        BillListCDWDesignerUtil.batchSetFilterOrCompareTypeConfig(plugin, p);
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) p.getCustomParam("schemefilter")).get("Items");
        assertEquals(2, items.size());
        assertEquals("a", items.get(0).get("Id"));
        assertEquals("et", ((List<Map<String, Object>>) items.get(1).get("Items")).get(0).get("Id"));
        assertEquals("bos_comparetypeconfig", p.getCustomParam("formid"));
    }

    @Test
    public void listColumnDialogsGetTheirFlagsAndCheckedSummaryFields() {
        BillListCDWDesignerPlugin plugin = listDesigner("[]");
        FormShowParameter p = dialog("ide_listcolumnconfig", "{'propertyName':'JoinPropertyName','value':{'SummaryFieldIds':[{'FieldName':'a'},{'FieldName':'b'}]}}");
        BillListCDWDesignerUtil.listColumnConfigOrListFieldId(plugin, new PropertyEvent(this, "l1", "m", "x",
                JSON.parseObject("{'item':{'_Type_':'SchemeVoucherFilterColumnAp'}}")), p);
        assertEquals("a,b", p.getCustomParam("checkedFields"));
        assertEquals(Boolean.FALSE, p.getCustomParam("isNeedSeq"));
        assertEquals(Boolean.FALSE, p.getCustomParam("isNeedEntryEntity"));
        assertNull(p.getCustomParam("orgValue"));
        p = dialog("ide_listfieldid", "{'value':{}}");
        BillListCDWDesignerUtil.listColumnConfigOrListFieldId(plugin, new PropertyEvent(this, "l1", "m", "x",
                JSON.parseObject("{'item':{'_Type_':'BillListAp'}}")), p);
        assertEquals("", p.getCustomParam("checkedFields"));
        assertEquals(Boolean.TRUE, p.getCustomParam("orgValue"));
    }

    @Test
    public void listRuleAndFilterDialogsGetTheDesignerContext() {
        BillListCDWDesignerPlugin plugin = listDesigner("[{'_Type_':'BillEntity','Id':'E1'}]");
        FormShowParameter p = dialog("ide_listclientrules", "{'context':[[{'Id':'F1'}],[]]}");
        BillListCDWDesignerUtil.clientRulesOrListClientRules(plugin, p);
        assertEquals("E1", ((Map<?, ?>) ((List<?>) ((List<?>) p.getCustomParam("context")).get(1)).get(0)).get("Id"));
        p = dialog("ide_filtersnew", "{'context':[[],[]]}");
        BillListCDWDesignerUtil.filtersEditNew(plugin, p);
        assertEquals("MainEntity", ((Map<?, ?>) ((List<?>) ((List<?>) p.getCustomParam("context")).get(0)).get(0)).get("_Type_"));
    }
}
