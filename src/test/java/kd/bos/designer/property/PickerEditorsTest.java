/*
 * Opens the pickers for assistant groups, flex types and group parents over rows loaded into the
 * in-memory store, and checks what each one hands back. designer opens the page that owns a picker
 * and then loads the store. returnedList and returnedMap read the data of the last
 * returnDataToParent call, either as a list of property changes or as one map. The assistant
 * contexts hold the edited item with AsstParentId p1 in their first list and the item p1 in their
 * second, so the picker can find the parent's type.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The pickers that the property grid opens on stored data: assistant groups, flex types, group parents. */
public class PickerEditorsTest {

    /** The designer's page, with these rows stored. */
    static FormView designer(String form, String params, String store) {
        // The owning form is opened before the rows are loaded into the store.
        FormView designer = Forms.open(form, params);
        // OrderedField keeps the JSON keys in their written order, so the tables are loaded in
        // that order.
        Map<String, List<Map<String, Object>>> rows = JSON.parseObject(store,
                new TypeReference<Map<String, List<Map<String, Object>>>>() {
                }, Feature.OrderedField);
        // Each table name and its rows are handed to the store's load.
        rows.forEach(MemoryStore.get()::load);
        return designer;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> returnedList() {
        return (List<Map<String, Object>>) Forms.last("returnDataToParent").get("data");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> returnedMap() {
        return (Map<String, Object>) Forms.last("returnDataToParent").get("data");
    }

    private static FormView assistant(String value) {
        // Group2 is a child of Group1 (parent 1); both belong to cloud 11, whose number is CL1.
        FormView parent = designer("ide_formdesigner", null, "{'bos_assistantdatagroup':["
                + "{'id':1,'number':'G1','name':'Group1','fbizcloudid':11,'parent':0},"
                + "{'id':2,'number':'G2','name':'Group2','fbizcloudid':11,'parent':1}],"
                + "'bos_devportal_bizcloud':[{'id':11,'number':'CL1'}]}");
        // Item p1 has AsstTypeId 1, so the picker works from group 1.
        return Forms.open("AssistantSelectorPlugin", "{'itemId':'f1','metaType':'m','propertyName':'AsstTypeId','value':'" + value
                + "','context':[[{'AsstParentId':'p1'}],[{'Id':'p1','AsstTypeId':1}]]}", parent);
    }

    @Test
    public void assistantGroupPickReturnsNumberCloudAndId() {
        FormView view = assistant("");
        // Only one row is listed: G2, the child of group 1, and not group 1 itself.
        assertEquals(1, view.getModel().getEntryEntity("basetypes").size());
        // A double click picks the row and closes the picker; three changes come back in order:
        // the group number, the cloud number, and the id as the AsstTypeId value, given as the
        // string "2".
        view.rowClick("basetypes", 0, true);
        List<Map<String, Object>> data = returnedList();
        assertEquals("G2", data.get(0).get("value"));
        assertEquals("CL1", data.get(1).get("value"));
        assertEquals("AsstTypeId", data.get(2).get("propertyName"));
        assertEquals("2", data.get(2).get("value"));
        assertTrue(view.isClosed());
    }

    @Test
    public void assistantGroupUnchangedReturnsNothing() {
        // The value 2 is already the only row, so choosing it and pressing OK changes nothing, and
        // an empty list comes back.
        FormView view = assistant("2");
        view.rowClick("basetypes", 0, false);
        view.click("btnok");
        assertTrue(returnedList().isEmpty());
    }

    @Test
    public void assistantGroupsOpenWithoutAParentTypeAndPickOneWithoutCloud() {
        // Group3 has no fbizcloudid.
        FormView parent = designer("ide_formdesigner", null, "{'bos_assistantdatagroup':["
                + "{'id':1,'number':'G1','name':'Group1','fbizcloudid':11,'parent':0},{'id':3,'number':'G3','name':'Group3','parent':0}],"
                + "'bos_devportal_bizcloud':[{'id':11,'number':'CL1'}]}");
        // Here p1 has no AsstTypeId, so both top-level groups are listed.
        FormView view = Forms.open("AssistantSelectorPlugin", "{'itemId':'f1','metaType':'m','propertyName':'AsstTypeId','value':'',"
                + "'context':[[{'AsstParentId':'p1'}],[{'Id':'p1'}]]}", parent);
        assertEquals(2, view.getModel().getEntryEntity("basetypes").size());
        // Row 1 is G3, which has no cloud, so AsstCloudNumber comes back null and id 3 is the last
        // entry.
        view.rowClick("basetypes", 1, true);
        assertEquals(Arrays.asList("AsstCloudNumber", null),
                Arrays.asList(returnedList().get(1).get("propertyName"), returnedList().get(1).get("value")));
        assertEquals("3", returnedList().get(2).get("value"));
    }

    @Test
    public void flexTypePickPreselectsAndReturnsTheSelectedRow() {
        // Lot (20) is stored before Aux (10).
        FormView parent = designer("ide_formdesigner", null, "{'bos_flex':[{'id':20,'name':'Lot'},{'id':10,'name':'Aux'}]}");
        FormView view = Forms.open("FlexTypePlugin", "{'itemId':'f1','propertyName':'FlexTypeId','value':'20'}", parent);
        // Row 1 is preselected for value 20 even though Lot is stored first, so the listed order
        // is not the stored order.
        assertEquals("[1]", Forms.last("selectRows").get("rows"));
        view.click("btnok");
        assertEquals("Lot", returnedList().get(0).get("alias"));
        // The value is read through Number because JSON may give an Integer or a Long.
        assertEquals(20L, ((Number) returnedList().get(0).get("value")).longValue());
    }

    @Test
    public void flexTypeWithNothingSelectedKeepsTheDialogOpen() {
        FormView parent = designer("ide_formdesigner", null, "{'bos_flex':[{'id':10,'name':'Aux'}]}");
        // No value is given, so nothing is preselected; OK then shows a tip and the dialog stays
        // open.
        FormView view = Forms.open("FlexTypePlugin", "{'itemId':'f1'}", parent);
        view.click("btnok");
        assertEquals("请选择弹性域类型。", Forms.last("showTipNotification").get("text"));
        assertTrue(!view.isClosed());
    }

    @Test
    public void groupParentOffersTheTreeWithoutTheCurrentParent() {
        // A and B are roots, and B1 sits under B.
        FormView parent = designer("demo_groupbill", null, "{'t_demo_group':[{'id':100,'name':'A','parentid':0},"
                + "{'id':200,'name':'B','parentid':0},{'id':300,'name':'B1','parentid':200}]}");
        // The owner's current parent 100 is taken out of the tree, which the deleteNode call with
        // id 100 shows.
        parent.getModel().setValue("parentid", 100L);
        FormView view = Forms.open("GroupParentEditPlugin", "{'groupTableName':'t_demo_group'}", parent);
        assertEquals("100", Forms.last("deleteNode").get("nodeId"));
        // Picking node 300 and pressing OK returns it as fparentid, together with the group table
        // name.
        view.treeNodeClick("treeviewap", "300", false);
        view.click("btnok");
        assertEquals("300", returnedMap().get("fparentid"));
        assertEquals("t_demo_group", returnedMap().get("groupTableName"));
    }

    @Test
    public void groupParentWithoutParentOffersOnlyTheRootAndNeedsATable() {
        // No rows are stored and no parent is set, so double clicking the root node 0 returns 0.
        FormView parent = Forms.open("demo_groupbill", null);
        Forms.open("GroupParentEditPlugin", "{'groupTableName':'t_demo_group'}", parent).treeNodeClick("treeviewap", "0", true);
        assertEquals("0", returnedMap().get("fparentid"));
        // Without groupTableName, opening the editor shows an error.
        Forms.open("GroupParentEditPlugin", "{}", parent);
        assertEquals("分组表名不能为空。", Forms.last("showErrorNotification").get("text"));
    }
}
