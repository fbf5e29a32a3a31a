/*
 * Tests the save check of the list and mobile list designers by calling
 * ListDesignerValidator.validate directly with form metadata, a property name and the entity's
 * fields. Each test builds its controls with the validate helper from colon-separated strings and
 * expects either the error message text or null for a pass. setUp clears the request context, the
 * memory store and the metadata, then loads basedata B1, which the org sub-fields resolve against.
 * The cases cover duplicate fields within one view, two sub-fields of one basedata, a second
 * advanced panel, clashes between mobile panels, and columns with no field name.
 */
package kd.bos.designer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;

/** The list designer's save check of filter views and mobile panels, called as the designer's save calls it. */
public class ListDesignerValidatorTest {
    /**
     * The designer's entity fields, passed to validate as its third argument. org is a basedata
     * field on B1 whose referenced properties name, number and createtime are the ones loaded in
     * setUp.
     */
    private static final String CONTEXT = "[{'_Type_':'BillEntity','Id':'E1','Key':'bill1'},{'_Type_':'TextField','Id':'f1','Key':'billno','ParentId':'E1'},"
            + "{'_Type_':'BasedataField','Id':'f2','Key':'org','ParentId':'E1','BaseEntityId':'B1',"
            + "'RefProps':[{'Name':'name'},{'Name':'number'},{'Name':'createtime'}]}]";

    /**
     * Resets the shared stores so that each test starts from the same B1 metadata and nothing is
     * carried over between tests.
     */
    @Before
    public void setUp() {
        RequestContext.set(new JSONObject());
        MemoryStore.reset();
        MetadataDao.reset();
        // In B1, name and number are TextFields and createtime is a DateTimeField; the basedata
        // clash test relies on that difference.
        MetadataDao.load(JSON.parseObject("[{'_Type_':'EntityMetadata','Id':'B1','Key':'bd_org','Items':[{'_Type_':'BaseEntity','Id':'B1','Key':'bd_org'},"
                + "{'_Type_':'TextField','Id':'b1','Key':'name','ParentId':'B1'},{'_Type_':'TextField','Id':'b2','Key':'number','ParentId':'B1'},"
                + "{'_Type_':'DateTimeField','Id':'b3','Key':'createtime','ParentId':'B1'}]}]", new TypeReference<List<Map<String, Object>>>() {
                }));
    }

    /** Controls given as "Type:Key:ParentId:FieldName:Name" under a list root; an empty FieldName is left out. */
    private static String validate(String propName, String... controls) {
        // Every control is placed after a FormAp root with Id L1, so view controls can use L1 as
        // their ParentId.
        StringBuilder items = new StringBuilder("[{'_Type_':'FormAp','Id':'L1','Key':'list'}");
        for (String c : controls) {
            // The -1 limit keeps trailing empty parts, so all five positions exist even when Name
            // is empty.
            String[] p = c.split(":", -1);
            // For example, FilterColumnAp:c1:filtergridview:billno:A becomes a FilterColumnAp with
            // Id and Key c1, ParentId filtergridview, FieldName billno and Name A.
            items.append(",{'_Type_':'").append(p[0]).append("','Id':'").append(p[1]).append("','Key':'").append(p[1])
                    .append("','ParentId':'").append(p[2]).append(p[3].isEmpty() ? "" : "','FieldName':'" + p[3])
                    .append("','Name':'").append(p[4]).append("'}");
        }
        // The items are wrapped as formmeta.Items, the shape validate reads the controls from.
        Map<String, Object> content = JSON.parseObject("{'formmeta':{'Items':" + items + "]}}");
        return new ListDesignerValidator().validate(content, propName, JSON.parseObject(CONTEXT, new TypeReference<List<Map<String, Object>>>() {
        }));
    }

    @Test
    public void duplicateFilterColumnIsRefusedAndCleanMetadataPasses() {
        // billno appears twice in the filter grid, and the message names the second column, B. The
        // billstatus column sits in the scheme view and is checked separately.
        assertEquals("常用过滤的字段“B”重复。", validate("ListMeta", "FilterGridViewAp:filtergridview:L1::常用过滤",
                "FilterColumnAp:c1:filtergridview:billno:A", "FilterColumnAp:c2:filtergridview:billno:B",
                "SchemeFilterViewAp:schemefilterview:L1::方案", "FilterColumnAp:c3:schemefilterview:billstatus:S"));
        // The same billno in the filter grid and in the scheme view passes, because duplicates are
        // only looked for within one view.
        assertNull(validate("ListMeta", "FilterGridViewAp:filtergridview:L1::常用过滤", "FilterColumnAp:c1:filtergridview:billno:A",
                "SchemeFilterViewAp:schemefilterview:L1::方案", "FilterColumnAp:c3:schemefilterview:billno:S"));
    }

    @Test
    public void aMissingViewDoesNotRecheckThePreviousOne() {
        // With only the fast search view present, its duplicate is still reported under its own
        // title.
        assertEquals("快速搜索的字段“B”重复。", validate("ListMeta", "FastSearchGridViewAp:fastsearchgridview:L1::快速搜索",
                "FilterColumnAp:c1:fastsearchgridview:billno:A", "FilterColumnAp:c2:fastsearchgridview:billno:B"));
    }

    @Test
    public void twoSubFieldsOfOneBasedataClashUnlessADate() {
        // org.name and org.number are two sub-fields of the same basedata, which is refused. The
        // order of the names is not fixed, so sorted normalises it.
        assertEquals("常用过滤的常用不支持放两个相同的基础资料：A,B。", sorted(validate("ListMeta", "FilterGridViewAp:filtergridview:L1::常用过滤",
                "FilterColumnAp:c1:filtergridview:org.name:A", "FilterColumnAp:c2:filtergridview:org.number:B")));
        // Pairing org.name with org.createtime, a date property of B1, passes.
        assertNull(validate("ListMeta", "FilterGridViewAp:filtergridview:L1::常用过滤",
                "FilterColumnAp:c1:filtergridview:org.name:A", "FilterColumnAp:c2:filtergridview:org.createtime:B"));
    }

    /**
     * Only swaps the exact text B,A, which is enough for the two-name message above.
     */
    private static String sorted(String message) {
        return message.replace("B,A", "A,B");
    }

    @Test
    public void mobilePanelsRefuseDuplicatesASecondAdvancedPanelAndClashes() {
        // Two sort columns on billno are refused. The expected text is the validator's message
        // exactly as it builds it.
        assertEquals("排序字段“Xbillno ”重复，请移除重复排序字段。", validate("MobListMeta", "MobSortPanelAp:sp:L1::Sort",
                "MobSortColumnAp:s1:sp:billno:X", "MobSortColumnAp:s2:sp:billno:X"));
        // A second MobAdvFilterPanelAp is refused with its own message, whatever fields its
        // columns hold.
        assertEquals("只能添加一个高级筛选面板。", validate("MobListMeta", "MobAdvFilterPanelAp:a1:L1::Adv1", "FilterColumnAp:c1:a1:billno:A",
                "MobAdvFilterPanelAp:a2:L1::Adv2", "FilterColumnAp:c2:a2:org.name:B"));
        // org.number in the mobile filter panel and org.name in the advanced panel count as a
        // clash, and the message names the advanced panel Adv and its column B.
        assertEquals("Adv的字段B与移动过滤项中的重复。", validate("MobListMeta", "MobFilterPanelAp:fp:L1::Filter",
                "MobCommonBaseDataFilterColumnAp:c1:fp:org.number:A", "MobAdvFilterPanelAp:a1:L1::Adv",
                "MobCommonBaseDataFilterColumnAp:c2:a1:org.name:B"));
    }

    @Test
    public void columnsWithoutAFieldNamePass() {
        // In each case one side of a would-be clash has no FieldName, and all three are expected
        // to pass.
        assertNull(validate("ListMeta", "FilterGridViewAp:filtergridview:L1::常用过滤", "FilterColumnAp:c1:filtergridview::A",
                "FilterColumnAp:c2:filtergridview:org.name:B"));
        assertNull(validate("MobListMeta", "MobFilterPanelAp:fp:L1::Filter", "MobCommonBaseDataFilterColumnAp:c1:fp::A",
                "MobAdvFilterPanelAp:a1:L1::Adv", "MobCommonBaseDataFilterColumnAp:c2:a1:org.name:B"));
        assertNull(validate("MobListMeta", "MobFilterPanelAp:fp:L1::Filter", "MobCommonBaseDataFilterColumnAp:c1:fp:org.number:A",
                "MobAdvFilterPanelAp:a1:L1::Adv", "MobCommonBaseDataFilterColumnAp:c2:a1::B"));
    }
}
