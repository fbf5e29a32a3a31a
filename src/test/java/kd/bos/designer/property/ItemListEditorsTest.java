/*
 * Tests three item-list editors that the property grid opens: carousel images, combo items and
 * dropdown menu items. Each editor is opened as a child of a designer form view, and its rows are
 * changed through the model, clicks and simulated sub-dialog results. The tests then read what the
 * editor sent through the notification, enable and return records that Forms keeps. Metadata for
 * the extension-lock cases goes into MetadataDao through loadMeta before the editor opens, because
 * the lock checks read it when the editor opens.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.designer.Forms;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;

/** The editors of item lists that the property grid opens: carousel images, combo items, dropdown menus. */
public class ItemListEditorsTest {

    static FormView open(String form, String params) {
        FormView designer = Forms.open("ide_formdesigner", null);
        JSONObject ctx = new JSONObject();
        ctx.put("domainContextUrl", "http://h/ctx");
        RequestContext.set(ctx);
        return Forms.open(form, params, designer);
    }

    /**
     * Clears the in-memory metadata before loading, so that entities loaded by an earlier test
     * cannot satisfy or break the lock checks of a later one.
     */
    static void loadMeta(String json) {
        MetadataDao.reset();
        MetadataDao.load(JSONObject.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
        }));
    }

    /**
     * Reads the value list from the data of the latest returnDataToParent record. If nothing was
     * returned, Forms.last gives null (see the list picker tests) and the get call throws.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> returnedValue() {
        Map<String, Object> data = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        return (List<Map<String, Object>>) data.get("value");
    }

    @Test
    public void carouselImagesReturnWithoutTheDomainAfterEachRowHasAnImage() {
        // The stored Url is relative; the image cell is expected to show it joined to the domain,
        // with no doubled slash between them.
        FormView view = open("CarouselFigureImageEditPlugin", "{'itemId':'c1','propertyName':'Items','value':[{'Url':'/img/a.png','Name':'A'}]}");
        assertEquals("http://h/ctx/img/a.png", view.getModel().getValue("image", 0));
        // The new second row has no image, so OK is refused with a tip that names row 2, and the
        // editor stays open.
        view.invokeOperation("newentry");
        view.click("btnok");
        assertEquals("第2行图片为空，请选择图片。", Forms.last("showTipNotification").get("text"));
        assertFalse(view.isClosed());
        view.click("image");
        // Simulates the image picker closing with a chosen value and name; the editor is expected
        // to fill them into the current row, which is row 2.
        FormView.closeWithData("selectImage", JSONObject.parse("{'value':'/img/b.png','name':'B'}"));
        view.click("btnok");
        List<Map<String, Object>> value = returnedValue();
        // On return the domain prefix is stripped again, so row 1 comes back as the relative path
        // it was given.
        assertEquals("/img/a.png", value.get(0).get("Url"));
        assertEquals("B", value.get(1).get("Name"));
        assertTrue(view.isClosed());
    }

    @Test
    public void carouselCapsNewRowsAtTen() {
        // Ten newentry calls are allowed. The eleventh is expected to return null, leave 10 rows
        // and raise an error notification instead of adding a row.
        FormView view = open("CarouselFigureImageEditPlugin", "{'itemId':'c1'}");
        for (int i = 0; i < 10; i++) {
            view.invokeOperation("newentry");
        }
        assertNull(view.invokeOperation("newentry"));
        assertEquals(10, view.getModel().getEntryRowCount("EntryEntity"));
        assertEquals("图片默认上限为10张。", Forms.last("showErrorNotification").get("text"));
    }

    /**
     * Builds the combo editor's params for field F1. entityId goes into the first entitymeta
     * entry: tests pass "" when no metadata is loaded and E1 to match what loadMeta put in.
     */
    static FormView combo(String entityId, String value) {
        return open("ComboItemsSettingPlugin", "{'itemId':'F1','propertyName':'Items','item':{'Id':'F1','_Type_':'ComboField'},"
                + "'entitymeta':[{'Id':'" + entityId + "'}],'value':" + value + "}");
    }

    @Test
    public void comboItemsRejectDuplicateValuesThenReturnTheItemsAndCaptions() {
        // Both rows use Value 1, so OK is expected to name rows 1 and 2 in a single message and
        // send nothing back.
        FormView view = combo("", "[{'Caption':'Red','Value':'1','ItemVisible':true},{'Caption':'Blue','Value':'1'}]");
        view.click("btnok");
        assertEquals("第 1、2 行下拉值重复。", Forms.last("showErrorNotification").get("text"));
        // Changing row 2 (index 1) to value 2 clears the clash, so the next OK returns.
        view.getModel().setValue("FValue", "2", 1);
        view.click("btnok");
        List<Map<String, Object>> value = returnedValue();
        assertEquals("2", value.get(1).get("Value"));
        // Row 2 had no ItemVisible in the input, yet it comes back as FALSE. The captions are also
        // returned as a comma-joined alias, Red,Blue.
        assertEquals(Boolean.FALSE, value.get(1).get("ItemVisible"));
        assertEquals("Red,Blue", ((Map<?, ?>) Forms.last("returnDataToParent").get("data")).get("alias"));
    }

    @Test
    public void comboImageKeysComeBackUnchangedWhenTheDomainUrlEndsWithASlash() {
        FormView designer = Forms.open("ide_formdesigner", null);
        // The context is set here rather than through open, because open would use a URL without a
        // trailing slash. With the slash present, the ImageKey is expected back exactly as given.
        RequestContext.set(JSONObject.parseObject("{'domainContextUrl':'http://h/ctx/'}"));
        Forms.open("ComboItemsSettingPlugin", "{'itemId':'F1','propertyName':'Items','item':{'Id':'F1','_Type_':'ComboField'},'entitymeta':[{'Id':''}],"
                + "'value':[{'Caption':'Red','Value':'1','ImageKey':'/img/a.png'}]}", designer).click("btnok");
        assertEquals("/img/a.png", returnedValue().get(0).get("ImageKey"));
    }

    @Test
    public void comboItemsDeleteNeedsASelectedRow() {
        FormView view = combo("", "[{'Caption':'Red','Value':'1'},{'Caption':'Blue','Value':'2'}]");
        // Delete with no selected row only raises a tip.
        view.click("btndel");
        assertEquals("请选择要执行的数据。", Forms.last("showTipNotification").get("text"));
        view.rowClick("EntryEntity", 0, false);
        // After row 0 is selected, delete through the toolbar removes Red, so Blue moves up to
        // index 0.
        view.itemClick("advcontoolbarap", "btndel");
        assertEquals("Blue", view.getModel().getValue("FCaption", 0));
    }

    @Test
    public void comboItemsOfAnotherIsvAreLockedOnTheExtension() {
        // Entity E1 belongs to Isv demo. Its field F1 comes from kingdee, has an ExtLock on Items,
        // and holds one kingdee item (value 1) and one demo item (value 2).
        loadMeta(("[{'_Type_':'EntityMetadata',"
                + "'Id':'E1','Isv':'demo','Items':[{'_Type_':'BillEntity','Id':'E1'},{'_Type_':'ComboField','Id':'F1','Isv':'kingdee',"
                + "'ExtLock':{'Items':'lock'},'Items':[{'_Type_':'ComboItem','Value':'1','Isv':'kingdee'},"
                + "{'_Type_':'ComboItem','Value':'2','Isv':'demo'}]}]}]"));
        combo("E1", "[{'Caption':'Red','Value':'1'},{'Caption':'Blue','Value':'2'}]");
        // Two setEnable records are expected: the first covers the four toolbar buttons and the
        // second targets row 0, the item whose Isv is kingdee.
        List<Map<String, Object>> enables = Forms.shown("setEnable");
        assertEquals(2, enables.size());
        assertEquals("[btnup, btndown, btnadd, btndel]", String.valueOf(enables.get(0).get("keys")));
        assertEquals(0, enables.get(1).get("row"));
    }

    static FormView dropdown(String context, String value) {
        FormView designer = Forms.open("ide_formdesigner", null);
        // Seeds lastops in the designer's page cache; the first dropdown test checks that it is
        // still the same after the editor returns.
        designer.getPageCache().put("lastops", "[\"audit\"]");
        return Forms.open("DropdownMenuEditPlugin", "{'itemId':'btn1','propertyName':'DropdownItems','context':" + context
                + ",'value':" + value + "}", designer);
    }

    @Test
    public void dropdownItemsRejectAKeyUsedElsewhereThenReturnInRowOrder() {
        // The context's second element lists another control that already uses key k2, so k2 is
        // not free for this menu.
        FormView view = dropdown("[[{'Id':'FORM1'}],[{'Id':'other','DropdownItems':[{'Key':'k2'}]}]]", "[{'Id':'d1','Key':'k1','Title':'Export'}]");
        view.invokeOperation("newentry");
        view.getModel().setValue("fkey", "k2", 1);
        view.click("btnok");
        // Row 2 set to k2 clashes with the other control, and the tip names row 2.
        assertEquals("第2行，标识已存在，请修改后再试。", Forms.last("showTipNotification").get("text"));
        // k1 clashes with row 1 of this same menu, which raises a second tip; the count of 2 shows
        // that no return happened in between.
        view.getModel().setValue("fkey", "k1", 1);
        view.click("btnok");
        assertEquals(2, Forms.shown("showTipNotification").size());
        view.getModel().setValue("fkey", "k3", 1);
        view.click("btnok");
        List<Map<String, Object>> value = returnedValue();
        assertEquals("d1", value.get(0).get("Id"));
        // Rows come back in row order with a 1-based Index, so the second row has Index 2.
        assertEquals(2, value.get(1).get("Index"));
        assertEquals("[\"audit\"]", view.getParentView().getPageCache().get("lastops"));
    }

    @Test
    public void dropdownRowPickersWriteTheirChoiceToTheRow() {
        FormView view = dropdown("[[{'Id':'FORM1'}],[]]", "[{'Id':'d1','Key':'k1','OperationKey':'new'}]");
        view.rowClick("entryentity", 0, false);
        // Clicking the operation key cell opens ide_operationselect and passes the row's current
        // key, new, as value.
        view.click("foperationkey");
        Map<String, Object> shown = Forms.last("showForm");
        assertEquals("ide_operationselect", shown.get("formId"));
        assertEquals("new", ((Map<?, ?>) shown.get("params")).get("value"));
        // The operation picker returns a list; its first entry's opName is expected to become the
        // row title and its value the OperationKey.
        FormView.closeWithData("selectOperation", JSONObject.parse("[{'value':'save','opName':'Save'}]"));
        assertEquals("Save", view.getModel().getValue("ftitle", 0));
        view.click("uploadConfig");
        // The upload config result is kept on the row and comes back whole under UploadConfig.
        FormView.closeWithData("uploadconfig", JSONObject.parse("{'value':{'Suffix':'pdf','LimitCount':2}}"));
        view.click("btnok");
        Map<?, ?> config = (Map<?, ?>) returnedValue().get(0).get("UploadConfig");
        assertEquals(2, config.get("LimitCount"));
        assertEquals("save", returnedValue().get(0).get("OperationKey"));
    }

    @Test
    public void dropdownWithoutAFormInTheContextStillReturnsItsItems() {
        // The first context element is null, meaning no form is given, and the editor is still
        // expected to return its rows.
        FormView view = dropdown("[null,[]]", "[{'Id':'d1','Key':'k1'}]");
        view.rowClick("entryentity", 0, false);
        view.click("btnok");
        assertEquals("k1", returnedValue().get(0).get("Key"));
    }

    @Test
    public void dropdownBaseItemsOfTheExtensionAreLockedAndOnlyThose() {
        // FORM0 is the kingdee base form, and its btn1 has d1 (Lock new,edit) and d3. FORM1 is a
        // demo extension of FORM0 with no items of its own.
        loadMeta(("[{'_Type_':'FormMetadata','Id':'FORM0','Isv':'kingdee','Items':[{'_Type_':'FormAp','Id':'FORM0'},"
                + "{'_Type_':'ControlAp','Id':'btn1','DropdownItems':[{'_Type_':'DropdownItem','Id':'d1','Lock':'new,edit'},"
                + "{'_Type_':'DropdownItem','Id':'d3'}]}]},{'_Type_':'FormMetadata','Id':'FORM1','Isv':'demo','ParentId':'FORM0',"
                + "'Items':[{'_Type_':'FormAp','Id':'FORM1'}]}]"));
        // Row 0 is d2, which belongs only to the extension, and row 1 is d1, which comes from the
        // base. Only row 1 is expected to get a setEnable record.
        FormView view = dropdown("[{'Id':'FORM1'},[]]", "[{'Id':'d2','Key':'k2'},{'Id':'d1','Key':'k1'}]");
        List<Map<String, Object>> rowLocks = Forms.shown("setEnable");
        assertEquals(1, rowLocks.size());
        assertEquals(1, rowLocks.get(0).get("row"));
        assertEquals(Boolean.FALSE, Forms.last("setVisible").get("visible"));
        // In the latest combo option list, option 1 is expected to be disabled and option 2 not.
        List<?> options = (List<?>) Forms.last("setComboList").get("items");
        assertTrue(((kd.bos.form.field.ComboItem) options.get(1)).isDisable());
        assertFalse(((kd.bos.form.field.ComboItem) options.get(2)).isDisable());
        // Selecting the base row disables editing; selecting the extension's own row enables it
        // again.
        view.rowClick("entryentity", 1, false);
        assertEquals(Boolean.FALSE, Forms.last("setEnable").get("enable"));
        view.rowClick("entryentity", 0, false);
        assertEquals(Boolean.TRUE, Forms.last("setEnable").get("enable"));
    }

    @Test
    public void dropdownSwitchesToTilesOnlyWhenTheViewChanges() {
        FormView view = dropdown("[[{'Id':'FORM1'}],[]]", "[{'Id':'d1','Key':'k1'}]");
        // The second tile click changes nothing, so the last two invokeControlMethod records are
        // the first tile switch (args [1]) and the table switch (args [0]).
        view.itemClick("listboxap", "tile");
        view.itemClick("listboxap", "tile");
        view.itemClick("listboxap", "table");
        List<Map<String, Object>> switches = Forms.shown("invokeControlMethod");
        assertEquals("switchGridView", switches.get(switches.size() - 2).get("method"));
        assertEquals("[1]", String.valueOf(switches.get(switches.size() - 2).get("args")));
        assertEquals("[0]", String.valueOf(switches.get(switches.size() - 1).get("args")));
        assertEquals("[0]", Forms.last("selectRows").get("rows"));
    }
}
