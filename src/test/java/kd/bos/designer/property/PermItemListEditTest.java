/*
 * Drives the permission-item editor through a simulated session and checks what it sends back. The
 * open helper first opens a designer page and loads permission items and control types into the
 * in-memory store. It then opens the editor with a context that holds one bill entity, whose Save
 * operation uses item P1, and one org field under that entity. The designer page id is passed only
 * when designer is true. pick answers the list view that the editor opens. Each test then presses
 * buttons and reads the last recorded call of a given kind from Forms.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.MemoryStore;

/** The permission items of an entity, and its permission control and dimension settings. */
public class PermItemListEditTest {
    /**
     * Three permission items and two control types, keyed by table name; P1 (Edit) is the item
     * that the Save operation in the context refers to.
     */
    private static final String ITEMS = "{'perm_permitem':[{'id':'P1','number':'p1','name':'Edit'},{'id':'P2','number':'p2','name':'View'},"
            + "{'id':'P3','number':'p3','name':'Print'}],'perm_ctrltype':[{'id':'1','number':'DIM_NULL','name':'None'},{'id':'2','number':'DIM_ORG','name':'Org'}]}";

    /**
     * entity is spliced into the bill entity's JSON right after its Operations array, so it is
     * either empty or starts with a comma; value is the property's current item list.
     */
    @SuppressWarnings("unchecked")
    private static FormView open(String entity, String value, boolean designer) {
        FormView parent = Forms.open("ide_designer", null);
        // Each top-level key of ITEMS becomes a store table and its array becomes that table's
        // rows; the unchecked cast holds because every value in ITEMS is an array of objects.
        JSON.parseObject(ITEMS).forEach((k, v) -> MemoryStore.get().load(k, (List<Map<String, Object>>) v));
        // The context is a list of item lists; the org field's ParentId ties it to E1, which is
        // what later offers o1/org as a dimension field.
        return Forms.open("PermItemListEditPlugin", "{'context':[[{'_Type_':'BillEntity','Id':'E1','Operations':[{'Name':'Save',"
                + "'PermissionItem':{'ItemId':'P1'}}]" + entity + "},{'_Type_':'OrgField','Id':'o1','Key':'org','Name':'Org','ParentId':'E1'}]],"
                + "'value':" + value + ",'metaType':'entitymeta','propertyName':'PermissionItems'"
                + (designer ? ",'designerPageId':'" + parent.getPageId() + "'" : "") + "}", parent);
    }

    /**
     * Works on whatever view the session has active, so it is called right after an action that
     * opened the list picker.
     */
    private static void pick(String... ids) {
        ListView list = (ListView) SessionManager.getCurrent().getActiveView();
        // The varargs array is cast to Object[] so that Arrays.asList gives a List<Object> with
        // one element per id.
        list.select(Arrays.asList((Object[]) ids));
        list.returnSelection();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void itemsAreAddedOnceKeptWhileAnOperationUsesThemAndSentInOrder() {
        // The current value already holds P3 (Index 0) and P2 (Index 1), so two rows exist before
        // the pick.
        FormView view = open("", "[{'ItemId':'P2','Index':1},{'ItemId':'P3','Index':0}]", true);
        view.click("btnnew");
        // Picking P1 and P2 adds only P1, because P2 is already there: 2 existing rows + 1 new row
        // = 3.
        pick("P1", "P2");
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Row 2 is the new P1, which the Save operation uses, so deleting it is refused with a
        // message naming Save.
        view.rowClick("entryentity", 2, false);
        view.click("btndel");
        assertEquals("选定的权限已被“Save”操作引用，无法删除。", Forms.last("showMessage").get("text"));
        // Row 0 is P3, the item with Index 0; deleting it leaves P2 and then P1, which is the
        // order the result is checked against.
        view.rowClick("entryentity", 0, false);
        view.itemClick("advcontoolbarap", "btndel");
        view.getModel().setValue("controltype", "DIM_NULL");
        view.click("btnok");
        Map<String, Object> data = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        // The alias joins the item names with semicolons in row order, so View (P2) comes before
        // Edit (P1).
        assertEquals("View;Edit", data.get("alias").toString());
        assertEquals("[P2, P1]", ((List<Map<String, Object>>) data.get("value")).stream().map(m -> m.get("ItemId")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(2, Forms.shown("setProperty").size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void settingsNeedAMainFieldAndAnItemAndGoToTheDesigner() {
        // PermissionControl arrives with ControlFunction and ForbidDataPerm both true, and the
        // dimension is org, with o1/org as both the main field and the assist field.
        FormView view = open(",'PermissionControl':{'_Type_':'PermissionControl','ControlFunction':true,'ForbidDataPerm':true},"
                + "'PermissionDimension':{'_Type_':'PermissionDimension','DimensionControl':'DIM_ORG','DataDimension':'o1','DataDimensionField':'org','DataAssistDimension':'o1','DataAssistDimensionField':'org'}", "[]", true);
        assertEquals(true, view.getModel().getValue("controlfunction"));
        // ForbidDataPerm is given as true, yet the form shows false, so the editor does not carry
        // that flag over as given.
        assertEquals(false, view.getModel().getValue("forbiddataperm"));
        // Each field combo holds the field id and key joined by a comma.
        assertEquals("o1,org", view.getModel().getValue("combofield"));
        assertEquals("o1,org", view.getModel().getValue("permcontrolassistfield"));
        view.getModel().setValue("combofield", "");
        view.click("btnok");
        assertEquals("“权限控制主字段”不能为空。", Forms.last("showTipNotification").get("text"));
        // With the main field restored, OK is still refused while ControlFunction is on and the
        // value list is empty.
        view.getModel().setValue("combofield", "o1,org");
        view.click("btnok");
        assertEquals("“控制功能权限”已开启，请至少绑定一个权限项。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("controlfunction", false);
        view.click("btnok");
        // Once ControlFunction is off, OK goes through; the last setProperty carries the
        // dimension, whose type and main field come through unchanged.
        Map<String, Object> dim = (Map<String, Object>) ((Map<String, Object>) Forms.last("setProperty").get("para")).get("value");
        assertEquals("DIM_ORG,o1,org", dim.get("DimensionControl") + "," + dim.get("DataDimension") + "," + dim.get("DataDimensionField"));
    }

    @Test
    public void withoutADesignerTheSettingsGoToTheParentPageCache() {
        // With no designer page id, OK writes the settings into the parent page's cache under
        // PermissionControl and PermissionDimension.
        FormView view = open("", "[]", false);
        view.getModel().setValue("anonymoususercontrol", true);
        view.getModel().setValue("controltype", "DIM_NULL");
        view.click("btnok");
        // The cached entry is JSON whose value object holds the flags as they were set.
        assertEquals(true, JSON.parseObject(view.getParentView().getPageCache().get("PermissionControl")).getJSONObject("value").get("AnonymousUserControl"));
        assertFalse(view.getParentView().getPageCache().get("PermissionDimension").isEmpty());
    }
}
