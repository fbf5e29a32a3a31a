/*
 * Tests FiltersNewPlugin, the filter condition editor. open loads the bd_x form and entity plus
 * the given metadata through ItemListEditorsTest.loadMeta, seeds one bd_x row in the MemoryStore,
 * and opens the editor on F1. The context's first array holds entity E1's items and the second
 * holds the edited control. Rows are fed straight into the filter grid control. OK returns the
 * Filter text, the ForList flag and the rows, with field comparisons wrapped as GetValue(...)
 * except for a scheme column.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Forms;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The filter condition editor that the property grid opens for a basedata field, a filter column or a bill list. */
public class FiltersNewTest {
    /**
     * Metadata for the base entity bd_x, which every case loads.
     */
    static final String BASE = "{'_Type_':'FormMetadata','Id':'bd_x','Key':'bd_x'},{'_Type_':'EntityMetadata','Id':'bd_x','Key':'bd_x'}";

    /** The designer's params: the entity E1 with fields material and remark, the edited control, the model type and value. */
    static FormView open(String meta, String control, String modelType, String value) {
        FormView designer = Forms.open("ide_formdesigner", null);
        ItemListEditorsTest.loadMeta("[" + BASE + "," + meta + "]");
        // One bd_x record, numbered 001, that the editor can look up.
        MemoryStore.get().load("bd_x", JSON.parseObject("[{'id':1,'number':'001','name':'Steel'}]", List.class));
        return Forms.open("FiltersNewPlugin", "{'itemId':'F1','metaType':'Entity','propertyName':'Filter','modelType':'" + modelType
                + "','value':" + value + ",'context':[[{'Id':'E1','_Type_':'BillEntity','Key':'e1'},{'Id':'bd_x','_Type_':'BaseEntity'},"
                + "{'Id':'F1','_Type_':'BasedataField','Key':'material','ParentId':'E1'},{'Id':'F2','_Type_':'TextField','Key':'remark','ParentId':'E1'}],"
                + "[" + control + "]]}", designer);
    }

    static FormView bill(String meta, String value) {
        // A basedata field whose BaseEntityId is bd_x, edited under BillFormModel.
        return open(meta, "{'_Type_':'BasedataField','Id':'F1','Name':'Material','BaseEntityId':'bd_x'}", "BillFormModel", value);
    }

    /**
     * Sets the grid's rows directly, parsing the JSON into SimpleFilterRow objects.
     */
    static void type(FormView view, String rows) {
        ((FilterGrid) view.getControl("filtergridap")).input(JSON.parseArray(rows, SimpleFilterRow.class));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> returned() {
        // The condition sits under data.value of the last returnDataToParent call.
        return (Map<String, Object>) ((Map<String, Object>) Forms.last("returnDataToParent").get("data")).get("value");
    }

    @SuppressWarnings("unchecked")
    static List<SimpleFilterRow> gridRows() {
        // The rows the editor last pushed to the grid through setFilterValue.
        return (List<SimpleFilterRow>) Forms.last("setFilterValue").get("rows");
    }

    /**
     * Plain entity metadata with no ParentId or Isv, so no base rows are locked.
     */
    static final String E1 = "{'_Type_':'EntityMetadata','Id':'E1','Key':'e1'}";

    @Test
    public void typedRowsReturnAsASerializedConditionWithFieldComparisonsWrapped() {
        // bd_x becomes the grid's entity number, and no setVisible is sent, so forlist stays
        // available for a basedata field.
        FormView view = bill(E1, "null");
        assertEquals("bd_x", Forms.last("setEntityNumber").get("value"));
        assertEquals(0, Forms.shown("setVisible").size());
        // The FIELD<> row compares name with the field remark. The Filter text shows 'name <>
        // remark', while the stored row value becomes GetValue(remark).
        type(view, "[{'FieldName':'number','CompareType':'=','Value':[{'Value':'001'}]},"
                + "{'FieldName':'name','CompareType':'FIELD<>','Value':[{'Value':'remark'}]}]");
        view.getModel().setValue("forlist", true);
        view.click("btnok");
        Map<String, Object> value = returned();
        assertEquals("number = '001' AND name <> remark", value.get("Filter"));
        assertEquals(true, value.get("ForList"));
        assertTrue(JSONObject.toJSONString(value).contains("[{\"Value\":\"GetValue(remark)\"}]"));
        // The description field shows the same text as the returned Filter.
        assertEquals("number = '001' AND name <> remark", view.getModel().getValue("fdescription"));
        assertTrue(view.isClosed());
    }

    @Test
    public void anExtensionLocksTheBaseRowsOfAnotherIsvAndDisablesDragging() {
        // E1 here extends E0 for isv isvB, and F1's Filter carries an ExtLock. Of the base rows r1
        // (isv test), r3 (isvB) and r4 (isvC), only r1 comes back locked, and dragging is
        // disabled.
        String ext = "{'_Type_':'EntityMetadata','Id':'E1','Key':'e1','ParentId':'E0','Isv':'isvB','Items':[{'Id':'E1','_Type_':'BillEntity'},"
                + "{'Id':'F1','_Type_':'BasedataField','ExtLock':{'Filter':'lock'},'Filter':{'FilterRow':["
                + "{'Id':'r1','Isv':'test'},{'Id':'r3','Isv':'isvB'},{'Id':'r4','Isv':'isvC'}]}}]}";
        bill(ext, "{'_Type_':'FilterCondition','FilterRow':[{'Id':'r1','FieldName':'number','CompareType':'='},"
                + "{'Id':'r3','FieldName':'name','CompareType':'='},{'Id':'r4','FieldName':'name','CompareType':'='}]}");
        assertEquals(true, ((Map<?, ?>) Forms.last("addAction").get("args")).get("dragDisabled"));
        List<SimpleFilterRow> rows = gridRows();
        assertTrue(rows.get(0).isLock());
        assertFalse(rows.get(1).isLock());
        assertFalse(rows.get(2).isLock());
    }

    @Test
    public void aReopenedFieldComparisonShowsTheBareFieldAndForList() {
        // Reopening strips GetValue only from the FIELD= row, so it shows the bare remark while
        // the '=' row keeps GetValue(x). ForList true sets the checkbox.
        FormView view = bill(E1, "{'ForList':true,'FilterRow':[{'FieldName':'name','CompareType':'FIELD=','Value':[{'Value':'GetValue(remark)'}]},"
                + "{'FieldName':'number','CompareType':'=','Value':[{'Value':'GetValue(x)'}]}]}");
        // Plain E1 metadata leaves dragging enabled.
        assertEquals(false, ((Map<?, ?>) Forms.last("addAction").get("args")).get("dragDisabled"));
        assertEquals("remark", gridRows().get(0).getValue().get(0).getValue());
        assertEquals("GetValue(x)", gridRows().get(1).getValue().get(0).getValue());
        assertEquals(true, view.getModel().getValue("forlist"));
    }

    @Test
    public void aSchemeColumnHidesForListAndLeavesComparedFieldsUnwrappedAParentFieldFiltersItsBaseEntity() {
        // A scheme base data filter column hides forlist, and the rows it returns keep compared
        // fields bare.
        FormView view = open(E1, "{'_Type_':'SchemeBaseDataFilterColumnAp','Id':'F1','BaseEntityId':'bd_x'}", "BillFormModel", "''");
        assertEquals("bd_x", Forms.last("setEntityNumber").get("value"));
        assertEquals("[forlist]", Forms.last("setVisible").get("keys").toString());
        type(view, "[{'FieldName':'name','CompareType':'FIELD=','Value':[{'Value':'remark'}]}]");
        view.click("btnok");
        assertFalse(JSONObject.toJSONString(returned()).contains("GetValue"));
        // A ParentBasedataField with no BaseEntityId of its own, under BaseFormModel, still sets
        // bd_x as the entity number.
        open(E1, "{'_Type_':'ParentBasedataField','Id':'F1'}", "BaseFormModel", "null");
        assertEquals("bd_x", Forms.last("setEntityNumber").get("value"));
    }

    @Test
    public void aControlWithoutEntityOrUnknownEntityStopsTheDialog() {
        // Each case pairs a control with the exception message expected on open. The first is a
        // basedata field with no base entity set. The second is a ref bill field naming bd_y,
        // whose form metadata is loaded but which has no entity metadata.
        String[][] cases = { { "{'_Type_':'BasedataField','Id':'F1','Name':'Material','BaseEntityId':''}", "“Material”未设置基础资料类型。" },
                { "{'_Type_':'RefBillField','Id':'F1','BillEntityId':'bd_y'}", "entityId为bd_y的实体元数据不存在。" } };
        for (String[] c : cases) {
            try {
                open(E1 + ",{'_Type_':'FormMetadata','Id':'bd_y','Key':'bd_y'}", c[0], "BillFormModel", "null");
                // Opening must throw; reaching this line fails the case.
                fail();
            } catch (RuntimeException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
