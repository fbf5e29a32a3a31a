/*
 * Tests the long-press operation editor of a mobile control inside an extension form. open loads
 * base form F0, whose control ctl1 has the given long-press items, and extension F1 with ParentId
 * F0. It then opens the editor on ctl1 with F1 as context and the given rows as value. Rows are
 * checked on OK for duplicate and empty keys, operations are set through ide_operationselect, and
 * rows whose Id is also among the base items are locked. disabled reads back which combo options
 * the editor disabled for a row.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;

/** The long-press operations of a mobile control: rows checked on OK, operations picked, inherited rows locked. */
public class LongPressOpEditTest {

    @SuppressWarnings("unchecked")
    private static FormView open(String baseItems, String value) {
        MetadataDao.reset();
        // baseItems is spliced into ctl1's LongPressOperation, so "" gives a base control with no
        // items.
        MetadataDao.load((List<Map<String, Object>>) (List<?>) JSON.parseArray("[{'_Type_':'FormMetadata','Id':'F0','Items':[{'_Type_':'MobileFormAp','Id':'F0'},"
                + "{'_Type_':'ControlAp','Id':'ctl1','LongPressOperation':[" + baseItems + "]}]},"
                + "{'_Type_':'FormMetadata','Id':'F1','ParentId':'F0','Items':[{'_Type_':'MobileFormAp','Id':'F1'}]}]"));
        return Forms.open("LongPressOpEditPlugin", "{'value':" + value + ",'context':[{'Id':'F1'}],'itemId':'ctl1','metaType':'formmeta',"
                + "'propertyName':'LongPressOperation'}");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void rowsAreCheckedThenSentAsItemsWithTheirNames() {
        // Both rows use key copy, so OK names row 2 as the duplicate.
        FormView view = open("", "[{'Id':'a1','Key':'copy','Name':'Copy','OpKey':'copy'},{'Id':'a2','Key':'copy','Name':'Copy2','OpKey':'copy'}]");
        view.click("btnok");
        assertEquals("第2行“标识”已存在，请修改。", Forms.last("showErrorNotification").get("text"));
        // An empty key on row 2 is refused next, with a message asking for that row's key.
        view.getModel().setValue("fkey", "", 1);
        view.click("btnok");
        assertEquals("请填写第2行：“标识”。", Forms.last("showErrorNotification").get("text"));
        view.rowClick("entryentity", 1, false);
        view.click("foperationkey");
        assertEquals("ide_operationselect", Forms.last("showForm").get("formId"));
        // The picked operation is expected to replace the row's Key, Name and OpKey with delete
        // and Delete.
        FormView.closeWithData("operationselect", JSON.parseObject("{'value':'delete','opName':'Delete'}"));
        view.click("btnok");
        Map<String, Object> data = (Map<String, Object>) Forms.last("returnDataToParent").get("data");
        // The alias joins the row names with a semicolon and a space, and each item carries its
        // 1-based Seq.
        assertEquals("Copy; Delete", data.get("alias"));
        assertEquals(JSON.parseObject("{'_Type_':'LongPressItem','Id':'a2','Key':'delete','Name':'Delete','OpKey':'delete','Seq':2}"),
                JSON.toJSON(((List<?>) data.get("value")).get(1)));
    }

    @Test
    public void onlyInheritedRowsAreLockedWithTheirInheritedLockOptions() {
        // The base has a1 (Lock new) and a9. The editor's rows are a2, which belongs only to F1,
        // and a1, which is inherited.
        FormView view = open("{'_Type_':'LongPressItem','Id':'a1','Lock':'new'},{'_Type_':'LongPressItem','Id':'a9'}",
                "[{'Id':'a2','Key':'mine','Name':'Mine'},{'Id':'a1','Key':'copy','Name':'Copy','Lock':'new'}]");
        // Only row 1 (a1) gets a setEnable record, and a9 adds nothing because it is not among the
        // rows.
        assertEquals(1, Forms.shown("setEnable").size());
        assertEquals(1, Forms.last("setEnable").get("row"));
        // On the inherited row the first of the five lock options is disabled; on the own row none
        // are.
        assertEquals("[true, false, false, false, false]", disabled(1));
        assertEquals("[false, false, false, false, false]", disabled(0));
        view.rowClick("entryentity", 1, false);
        assertEquals(false, Forms.last("setEnable").get("enable"));
        view.click("foperationkey");
        // The operation picker is told that the row is locked.
        assertEquals("true", ((Map<?, ?>) Forms.last("showForm").get("params")).get("isLock"));
        // Closing the picker with null data leaves the editor without returning anything.
        FormView.closeWithData("operationselect", null);
        assertNull(Forms.last("returnDataToParent"));
    }

    /**
     * Returns the disabled flags from the first setComboList record for the given row, or null if
     * that row got none. row is boxed to an Integer for the equals check.
     */
    private static String disabled(int row) {
        for (Map<String, Object> m : Forms.shown("setComboList")) {
            if (m.get("row").equals(row)) {
                return ((List<?>) m.get("items")).stream().map(i -> ((kd.bos.form.field.ComboItem) i).isDisable()).collect(java.util.stream.Collectors.toList()).toString();
            }
        }
        return null;
    }
}
