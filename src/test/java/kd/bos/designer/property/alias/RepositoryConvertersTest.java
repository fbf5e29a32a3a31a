/*
 * Checks the aliases that converters created by the factory give for editor form ids, each fed a
 * context and a value through Aliases.alias. Before each test, Session.start loads flex row 42 and
 * org relation type 01. Tests that need other data restart the session, reset the DB or load
 * metadata. Each assertion pairs a value that an editor returns with the alias expected for it.
 */
package kd.bos.designer.property.alias;

import static kd.bos.designer.property.alias.Aliases.alias;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.Session;
import kd.bos.metadata.dao.MetadataDao;

/** The converters the repository holds, each through the factory with a value its editor returns. */
public class RepositoryConvertersTest {

    @Before
    public void start() {
        // The first argument is a JSON object and the second the store tables with their rows.
        Session.start("{}", "{'bos_flex':[{'id':42,'number':'dim','name':'Dim'}],"
                + "'bos_org_biz_relation_type':[{'number':'01','name':'Sales'}]}");
    }

    @Test
    public void baseEntityIdIsNameAndNumberInTheCurrentLanguage() {
        // The DB is reset, then the localized entity design table gets one row per language.
        DB.reset();
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign_l values ('E1','zh_CN','Customer','bd_customer'),"
                + "('E2','en_US','Vendor','bd_vendor')");
        // E1 has a zh_CN row, which gives Name(number); E2 has only an en_US row, so its alias is
        // empty in the current language.
        assertEquals("Customer(bd_customer)", alias("bos_entityobject", "[]", "'E1'"));
        assertEquals("", alias("ide_basetypeselector", "[]", "'E2'"));
    }

    @Test
    public void batchSetFilterShowsTheCaptionsOfThePickedSchemeColumns() {
        // Two scheme columns sit under the list's filter view.
        String context = "[{'Id':'list1','_Type_':'BillListAp'},{'Id':'schemefilterview','ParentId':'list1','_Type_':'SchemeFilterViewAp'},"
                + "{'Id':'c1','ParentId':'schemefilterview','_Type_':'SchemeFilterColumnAp','FieldName':'billno','Name':'Bill No'},"
                + "{'Id':'c2','ParentId':'schemefilterview','_Type_':'SchemeFilterColumnAp','FieldName':'org','Name':'Org'}]";
        // Only billno is picked, so only its caption shows.
        assertEquals("Bill No", alias("ide_batchsetfilter", context, "[{'TextField':'billno'}]"));
    }

    @Test
    public void businessControlListsOnlyTheSwitchesThatAreOn() {
        // Only BillType is on, so only its label is listed; an empty string value gives null.
        assertEquals("启用单据类型", alias("ide_businessedit", "[]", "{'BillType':true,'BOTP':false}"));
        assertNull(alias("ide_businessedit", "[]", "''"));
    }

    @Test
    public void collapFieldsNamesTheShownFieldsOrASpaceForAll() {
        // The first list holds container P with fields A and B, and the second names P.
        String context = "[[{'Id':'P','_Type_':'ContainerAp'},{'Id':'a1','Key':'a','ParentId':'P','_Type_':'FieldAp','Name':'A'},"
                + "{'Id':'b1','Key':'b','ParentId':'P','_Type_':'FieldAp','Name':'B'}],[{'Id':'P'}]]";
        // Showing a1 gives A, while showing both of P's fields, that is all of them, gives a
        // single space.
        assertEquals("A", alias("ide_collapfields", context, "[{'Id':'a1'}]"));
        assertEquals(" ", alias("ide_collapfields", context, "[{'Id':'a1'},{'Id':'b1'}]"));
    }

    @Test
    public void defValueNamesTheCurrentOrgOrTheStoredRecord() {
        // The #CurrentOrg# parameter on an org field gives a fixed label, whatever the value.
        assertEquals("当前组织", alias("ide_defaultvalueedit", "[{'_Type_':'OrgField','DefValueDesign':{'FuncParameter':'#CurrentOrg#'}}]", "'x'"));
        // Id 5 in the unit field's parameter is looked up in bd_unit, so the alias is the stored
        // Kilogram and not the old name in the parameter.
        Session.start("{}", "{'bd_unit':[{'id':5,'number':'kg','name':'Kilogram'}]}");
        MetadataDao.load(Collections.singletonList(JSON.parseObject("{'_Type_':'EntityMetadata','Id':'U1','Key':'bd_unit'}")));
        assertEquals("Kilogram", alias("ide_defaultvalueedit",
                "[{'_Type_':'UnitField','BaseEntityId':'U1','DefValueDesign':{'FuncParameter':'{\"id\":\"5\",\"name\":\"old\"}'}}]", "'x'"));
    }

    @Test
    public void featuresListsTheEnabledFeatures() {
        // Only Copyable is on.
        assertEquals("允许复制", alias("ide_featuresedit", "[]", "{'_Type_':'Features','Copyable':true,'Importable':false}"));
    }

    @Test
    public void flexTypeIsTheStoredName() {
        // Id 42 gives its stored name; 43 is not stored, so the alias is empty.
        assertEquals("Dim", alias("bos_flex_f7", "[]", "'42'"));
        assertEquals("", alias("bos_flex_f7", "[]", "'43'"));
    }

    @Test
    public void orgRelationShowsTypeDirectionAndOrgOfTheLastSetting() {
        // Only the last of the two settings shows: type 01 as Sales, direction toorg, and org key
        // org as the name Org.
        assertEquals("Sales;本组织是受托方;Org", alias("ide_org_relation_config", "[[{'Key':'org','Name':'Org'}]]",
                "[{'Type':{'Number':'09'}},{'Type':{'Number':'01'},'Direct':{'Index':'toorg'},'Org':{'Number':'org'}}]"));
    }

    @Test
    public void pluginsAreShortNamesInRowKeyOrder() {
        // Sorted by RowKey, x/y/c.ts (1) comes before kd.a.B (2); a class keeps the part after its
        // last dot, a path the part after its last slash.
        assertEquals("c.ts,B", alias("ide_plugins", "[]", "[{'ClassName':'kd.a.B','RowKey':2},{'ClassName':'x/y/c.ts','RowKey':1}]"));
    }

    @Test
    public void toolbarItemsShowsTheKnownItemsInOrder() {
        // The known items bold and link each give their label, joined by a semicolon; xyz is left
        // out.
        assertEquals("粗体/斜体/下划线;超链接", alias("bos_richtextedit", "[]", "{'toolbarItems':['bold','xyz','link']}"));
    }
}
