/*
 * Checks converters that build an alias from the designed form's items, stored rows or metadata,
 * each through Aliases.alias and the factory. ITEMS serves as the context wherever fields are
 * looked up by id or key. Before each test, the store gets assistant group 7, permission items p1
 * and p2, and relation type 01.
 */
package kd.bos.designer.property.alias;

import static kd.bos.designer.property.alias.Aliases.alias;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Session;
import kd.bos.metadata.dao.MetadataDao;

/** The written converters whose alias is more than a join, each through the factory. */
public class WrittenConvertersTest {

    /** The designed form's items, as the designer's context gives them. */
    private static final String ITEMS = "[[{'Id':'f1','Key':'amount','Name':{'zh_CN':'Amount'}},{'Id':'f2','Key':'qty','Name':'Qty'},"
            + "{'Key':'org','Name':'Org'}]]";

    @Before
    public void start() {
        Session.start("{}", "{'bos_assistantdatagroup':[{'id':7,'number':'G07','name':'Colours'}],"
                + "'perm_permitem':[{'id':'p1','number':'view','name':'View'},{'id':'p2','number':'edit','name':'Edit'}],"
                + "'bos_org_biz_relation_type':[{'number':'01','name':'Sales'}]}");
    }

    @Test
    public void fieldIdsAreTheFieldsNamesAndAnUnknownOneShowsAsIs() {
        // f1 is found by id and gives its localized name, qty is found by key, and the unknown f9
        // shows as given.
        assertEquals("Amount", alias("ide_fieldid", ITEMS, "'f1'"));
        assertEquals("Qty", alias("ide_listfieldid", ITEMS, "'qty'"));
        assertEquals("f9", alias("ide_entryid", ITEMS, "'f9'"));
    }

    @Test
    public void formIdsAreNameAndNumberOfTheStoredForm() {
        // F2 gives Name(Key); F9 is not loaded, so the alias is empty.
        MetadataDao.load(Collections.singletonList(JSON.parseObject("{'_Type_':'FormMetadata','Id':'F2','Key':'mob_demo','Name':{'zh_CN':'Demo'}}")));
        assertEquals("Demo(mob_demo)", alias("ide_mobformselect", "[]", "'F2'"));
        assertEquals("", alias("ide_associated_form", "[]", "'F9'"));
    }

    @Test
    public void assistantGroupIsNameAndNumberOfTheStoredGroup() {
        // Group 7 gives Name(Number).
        assertEquals("Colours(G07)", alias("ide_select_assitant_group", "[]", "7"));
    }

    @Test
    public void permItemsAreTheStoredNamesInListOrder() {
        // Ordered by Index, p2 comes before p1; p9 has no stored row and is left out, and an empty
        // list gives null.
        assertEquals("Edit;View", alias("ide_permitemsedit", "[]", "[{'ItemId':'p2','Index':0},{'ItemId':'p1','Index':1},{'ItemId':'p9'}]"));
        assertNull(alias("ide_rep_permitemsedit", "[]", "[]"));
    }

    @Test
    public void rulesShowTheEnabledDescriptionsOrTheirConditions() {
        // The disabled r2 is left out, and the third entry has no Description, so its
        // PreDescription shows; entries are joined with a semicolon and a space.
        assertEquals("r1; p3", alias("ide_clientrules", "[]",
                "[{'Enabled':true,'Description':'r1'},{'Enabled':false,'Description':'r2'},{'Enabled':true,'PreDescription':'p3'}]"));
    }

    @Test
    public void orgRelationListShowsEachSetting() {
        // Each setting shows type;direction;org, and the settings are joined by commas; type 02 is
        // not stored, so its number shows, and org key qty gives the field name Qty.
        assertEquals("Sales;本组织是受托方;Org,02;本组织是委托方;Qty", alias("ide_org_relation_cnf_list", ITEMS,
                "[{'Type':{'Number':'01'},'Direct':{'Index':'toorg'},'Org':{'Number':'org'}},"
                        + "{'Type':{'Number':'02'},'Direct':{'Index':'fromorg'},'Org':{'Number':'qty'}}]"));
    }

    @Test
    public void operationItemsAndImagesShowASpaceForNone() {
        // Names are joined with a semicolon and a space, and empty lists give a single space.
        assertEquals("Copy; Delete", alias("ide_card_operationbar", "[]", "[{'Key':'copy','Name':'Copy'},{'Key':'del','Name':'Delete'}]"));
        assertEquals(" ", alias("ide_longpress_operation", "[]", "[]"));
        assertEquals(" ", alias("bos_carouselimage", "[]", "[]"));
    }

    @Test
    public void frozenColumnsAreNamedAndOthersLeftOut() {
        // Only rows whose isfreeze is the string true are named.
        assertEquals("Amount;Price", alias("ide_freezelist", "[]", "[{'listname':'Amount','isfreeze':'true'},"
                + "{'listname':'Qty','isfreeze':'false'},{'listname':'Price','isfreeze':'true'}]"));
    }

    @Test
    public void hiddenFieldsAndEnabledCurrencyFieldsAreTheFieldsNames() {
        // Both entries are named in list order, qty by key and f1 by id; only the enabled f1
        // counts among the currency fields.
        assertEquals("Qty;Amount", alias("ide_report_hiddenfields", ITEMS, "[{'fieldkey':'qty','isvisible':'false'},{'fieldkey':'f1'}]"));
        assertEquals("Amount", alias("ide_mulcurrencyset", ITEMS,
                "{'MulCurrencyFields':[{'FieldName':'f1','Enabled':true},{'FieldName':'f2','Enabled':false}]}"));
    }

    @Test
    public void listsOfSettingsAreCounted() {
        // Each alias is the size of the list in question: filter rows, items, links, and 0 for an
        // empty list.
        assertEquals("2", alias("ide_filterseditnew", "[]", "{'FilterRow':[{'FieldName':'f1'},{'FieldName':'f2'}]}"));
        assertEquals("3", alias("ide_mobbilldesigner", "[]", "{'Items':[{'Id':'a'},{'Id':'b'},{'Id':'c'}]}"));
        assertEquals("2", alias("botp_linkset", "[]", "[{'Id':'l1'},{'Id':'l2'}]"));
        assertEquals("0", alias("ide_thumbnailsparam", "[]", "[]"));
    }

    @Test
    public void orgViewSchemeIsNameAndNumber() {
        // Name(Number) is shown, and an empty scheme gives null.
        assertEquals("Admin(01)", alias("ide_org_view_scheme", "[]", "{'Name':'Admin','Number':'01'}"));
        assertNull(alias("ide_org_view_scheme", "[]", "{}"));
    }
}
