/*
 * Tests the list field pickers: ListFieldIdPlugin for picking one or many fields of the list's
 * entity, MulCurrencySetPlugin for multi-currency fields, and MobListFieldIdPlugin for a mobile
 * card column. The desktop pickers read the entity from MetadataDao using the EntityId of the list
 * in their context. The mobile picker takes the fields straight from designerContext. The returned
 * data is a list of value and propertyName records, read from the latest returnDataToParent
 * record.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import static java.util.stream.Collectors.toList;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;

/** The list field pickers: one or many fields of the list's entity, and a mobile card list's field. */
public class ListFieldPickersTest {
    /**
     * Entity E1 with billno, amount and pic directly under the bill entity, and qty inside the
     * entry e1.
     */
    private static final String FIELDS = "[{'_Type_':'BillEntity','Id':'E1','Key':'bill1','Name':'Bill'},"
            + "{'_Type_':'TextField','Id':'f1','Key':'billno','Name':'Bill No','ParentId':'E1'},"
            + "{'_Type_':'DecimalField','Id':'f2','Key':'amount','Name':'Amount','ParentId':'E1'},"
            + "{'_Type_':'PictureField','Id':'f4','Key':'pic','Name':'Pic','ParentId':'E1'},"
            + "{'_Type_':'EntryEntity','Id':'e1','Key':'entry','Name':'Lines','ParentId':'E1'},"
            + "{'_Type_':'DecimalField','Id':'f3','Key':'qty','Name':'Qty','ParentId':'e1'}]";

    @SuppressWarnings("unchecked")
    private static FormView openList(String params) {
        MetadataDao.reset();
        MetadataDao.load((List<Map<String, Object>>) (List<?>) JSON.parseArray("[{'_Type_':'EntityMetadata','Id':'E1','Key':'bill1','Items':" + FIELDS + "}]"));
        // The context gives list l1 on entity E1 and a column c1 that already uses Key amount. The
        // extra params text must start with a comma, because it is spliced in after propertyName.
        return Forms.open("ListFieldIdPlugin", "{'context':[[{'Id':'l1','_Type_':'BillListAp','EntityId':'E1'},"
                + "{'Id':'c1','ParentId':'l1','_Type_':'ListColumnAp','Key':'amount'}],[{'_Type_':'ListColumnAp'}]],"
                + "'itemId':'c1','metaType':'formmeta','propertyName':'ListFieldId'" + params + "}");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> returned() {
        return (List<Map<String, Object>>) Forms.last("returnDataToParent").get("data");
    }

    @Test
    public void pickOneSendsTheFieldWithAFreeKeyAndTheRootSendsNothing() {
        FormView view = openList("");
        // The root node is the entity itself, so OK after picking it returns nothing and keeps the
        // editor open.
        view.treeNodeClick("fieldtree", "bill1", false);
        view.click("btnok");
        assertNull(Forms.last("returnDataToParent"));
        assertFalse(view.isClosed());
        view.treeNodeClick("fieldtree", "amount", true);
        // The true flag on the click ends the pick at once. Four values come back: key, name, a
        // Key of amount1 because c1 already takes amount, and the column type ListColumnAp.
        assertEquals("[amount, Amount, amount1, ListColumnAp]", returned().stream().map(m -> m.get("value")).collect(toList()).toString());
        assertEquals("Key", returned().get(2).get("propertyName"));
    }

    @Test
    public void pickManyJoinsTheCheckedFieldsOrFillsSummaryFields() {
        // billno starts checked from checkedFields, and checking amount in the tree appends it,
        // giving billno,amount.
        FormView view = openList(",'isMulti':true,'checkedFields':'billno'");
        ((TreeView) view.getControl("fieldtree")).fireTreeNodeCheck("amount", true);
        view.click("btnok");
        assertEquals("billno,amount", returned().get(0).get("value"));
        // With isFormDesign and the SummaryFieldIds property, the checked fields come back as a
        // SummaryFieldIds object with one SummaryFieldId entry per field, instead of a joined
        // string.
        view = openList(",'isMulti':true,'checkedFields':'billno','isFormDesign':true,'propertyName':'SummaryFieldIds'");
        view.click("btnok");
        assertEquals(JSON.parseObject("{'_Type_':'SummaryFieldIds','SummaryFieldIds':[{'_Type_':'SummaryFieldId','FieldName':'billno'}]}"),
                JSON.toJSON(returned().get(0).get("value")));
    }

    @Test
    public void fieldTypesKeepOnlyThoseTypesAndFlattenEntries() {
        FormView view = openList(",'fieldTypes':['DecimalField']");
        // The filtered tree is read back from the FieldTree page cache. qty lives in the entry,
        // yet it sits at the same level as amount there.
        assertEquals("[amount, qty]", JSON.parseObject(view.getPageCache().get("FieldTree")).getJSONArray("children").stream()
                .map(n -> ((Map<?, ?>) n).get("id")).collect(toList()).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void multiCurrencyKeepsOnlyAmountFieldsOfAMergeColumn() {
        MetadataDao.reset();
        // f2 becomes an AmountField, so amount is the only amount-type field in the entity.
        MetadataDao.load((List<Map<String, Object>>) (List<?>) JSON.parseArray("[{'_Type_':'EntityMetadata','Id':'E1','Key':'bill1','Items':"
                + FIELDS.replace("'DecimalField','Id':'f2'", "'AmountField','Id':'f2'") + "}]"));
        // The grid holds column amount directly, plus a merge column holding qty (a DecimalField)
        // and gone, which matches no field. One row, amount, is expected.
        FormView view = Forms.open("MulCurrencySetPlugin", "{'context':[[{'Id':'l1','EntityId':'E1'}],[{'_Type_':'FormAp','Id':'F0','Key':'list'},"
                + "{'_Type_':'BillListAp','Id':'l1','Key':'billlistap','ParentId':'F0'},{'_Type_':'ListGridViewAp','Id':'gv','Key':'gv','ParentId':'l1'},"
                + "{'_Type_':'DecimalListColumnAp','Id':'c1','Key':'amount','ListFieldId':'amount','ParentId':'gv'},"
                + "{'_Type_':'MergeListColumnAp','Id':'m1','Key':'merge','ParentId':'gv'},"
                + "{'_Type_':'DecimalListColumnAp','Id':'c2','Key':'qty','ListFieldId':'qty','ParentId':'m1'},"
                + "{'_Type_':'DecimalListColumnAp','Id':'c3','Key':'gone','ListFieldId':'gone','ParentId':'m1'}]],"
                + "'itemId':'l1','metaType':'BillListAp','propertyName':'MulCurrencyFields'}");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("amount", view.getModel().getValue("fieldkey", 0));
    }

    private static FormView openMobile(String type) {
        // The control type under test goes into the second context element, and FIELDS is passed
        // as designerContext.
        return Forms.open("MobListFieldIdPlugin", "{'designerContext':" + FIELDS + ",'context':[[],[{'_Type_':'" + type + "'}]],"
                + "'itemId':'c1','metaType':'formmeta'}");
    }

    @Test
    public void mobilePickRefusesNoRowAndEntitiesAndSendsTheCardType() {
        FormView view = openMobile("CardListColumnAp");
        // The card column type gives 4 rows out of the six FIELDS items.
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        // OK with no selection and OK on row 2 both raise an error notification, and the last one
        // asks for a field.
        view.click("btnok");
        view.rowClick("entryentity", 2, false);
        view.click("btnok");
        assertEquals(2, Forms.shown("showErrorNotification").size());
        assertEquals("请选择字段", Forms.last("showErrorNotification").get("text"));
        view.rowClick("entryentity", 0, false);
        view.click("btnok");
        // Row 0 returns the key, name and card column type, with no generated Key, unlike the
        // desktop picker.
        assertEquals("[billno, Bill No, CardListColumnAp]", returned().stream().map(m -> m.get("value")).collect(toList()).toString());
    }

    @Test
    public void pictureColumnsOfferOnlyPicturesAndNoEmptyEntry() {
        FormView view = openMobile("CardPictureListColumnAp");
        // For a picture column only pic is offered, and there is no empty row.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("pic", view.getModel().getValue("fkey", 0));
    }
}
