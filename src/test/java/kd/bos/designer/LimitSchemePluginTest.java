/*
 * Tests the limit scheme form, each test starting a fresh session loaded with the STORE rows. The
 * first test checks the export scene combo, then sets the scene to copy that scene's settings into
 * the export fields and clears it to empty them. It then reopens saved scheme 9 to see its query
 * range refreshed from its scene without the form counting as changed. The second test opens the
 * form under different tree root nodes and compares the entity rows that the F7 picker offers.
 */
package kd.bos.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.form.FormView;

/** The limit scheme: report scenes fill the query and export settings; the entity picker keeps to the tree node's apps. */
public class LimitSchemePluginTest {
    /**
     * Three scenes: two of type REPORT, REPORT_QUERY_LIMIT and RA, and IMP of type IMPORT. Cloud
     * C1 holds apps A1 to A3, and A2's masterid points to A1. App B1 belongs to cloud C2, and
     * entities E1 to E4 sit one per app. Saved scheme 9 uses scene RA but stores query range
     * 'old', while RA's range is 'r'.
     */
    private static final String STORE = "{'limiter_scene':[{'code':'REPORT_QUERY_LIMIT','name':'Query','type':'REPORT'},"
            + "{'code':'RA','name':'Report A','type':'REPORT','range':'r','tenantIsolation':true,'concurrency':5,'lockTimeout':30,"
            + "'singleUserLimit1':false,'timeoutKillSQL':true},{'code':'IMP','name':'Import','type':'IMPORT'}],"
            + "'bos_devportal_bizcloud':[{'id':'C1'}],"
            + "'bos_devportal_bizapp':[{'id':'A1','bizcloud':{'id':'C1'},'masterid':''},{'id':'A2','bizcloud':{'id':'C1'},'masterid':'A1'},"
            + "{'id':'A3','bizcloud':{'id':'C1'},'masterid':''},{'id':'B1','bizcloud':{'id':'C2'}}],"
            + "'bos_entityobject':[{'id':'E1','bizappid':'A1'},{'id':'E2','bizappid':'A2'},{'id':'E3','bizappid':'A3'},{'id':'E4','bizappid':'B1'}],"
            + "'bos_limitscheme':[{'id':9,'querylimit':'RA','queryrange':'old'}]}";

    @Test
    public void sceneSettingsAreCopiedAndClearedWithTheScene() {
        Session.start("{}", STORE);
        FormView view = Session.open("bos_limitscheme", null);
        // The export combo offers RA alone, leaving out both REPORT_QUERY_LIMIT and the IMPORT
        // scene IMP.
        assertEquals(Arrays.asList("RA"), Forms.comboValues("exportlimit"));
        view.getModel().setValue("exportlimit", "RA");
        // RA's tenantIsolation true arrives in the field as the string "1", while concurrency 5
        // and timeoutKillSQL true keep their types.
        assertEquals("1", view.getModel().getValue("exporttenantisolation"));
        assertEquals(5, view.getModel().getValue("exportconcurrency"));
        assertEquals(true, view.getModel().getValue("exporttimeoutkillsql"));
        // Setting the scene to an empty string clears every copied export field back to null.
        view.getModel().setValue("exportlimit", "");
        assertNull(view.getModel().getValue("exportrange"));
        assertNull(view.getModel().getValue("exportconcurrency"));
        FormView saved = Session.open("bos_limitscheme", "{'pkId':9}");
        assertEquals("r", saved.getModel().getValue("queryrange"));
        // The load replaces 'old' with RA's range 'r', yet isDataChanged stays false, so that fill
        // must not count as a user edit.
        assertEquals(false, saved.getModel().isDataChanged());
    }

    @Test
    public void entityPickerKeepsToTheCloudOrTheAppOfTheTreeNode() {
        Session.start("{}", STORE);
        FormView view = Session.open("bos_limitscheme", "{'treeRootNodeId':'C1'}");
        // With root C1 the plain F7 still lists all four entities, including E4 of cloud C2; only
        // the getLookUpList path applies the node filter.
        view.f7("entitynumber", null);
        assertEquals(Arrays.asList("E1", "E2", "E3", "E4"), Forms.last("showF7").get("rows"));
        view.f7("entitynumber", null, "getLookUpList");
        // The lookup list drops E4 because its app B1 belongs to C2, not C1.
        assertEquals(Arrays.asList("E1", "E2", "E3"), Forms.last("showF7").get("rows"));
        view = Session.open("bos_limitscheme", "{'treeRootNodeId':'A1'}");
        view.f7("entitynumber", null, "getLookUpList");
        // Node A1 gives E1 and E2: E2's app A2 has masterid A1, while A3's masterid is empty, so
        // E3 is dropped.
        assertEquals(Arrays.asList("E1", "E2"), Forms.last("showF7").get("rows"));
        view = Session.open("bos_limitscheme", null);
        view.f7("entitynumber", null, "getLookUpList");
        // With no tree node given, the lookup list applies no app filter and returns all four
        // entities.
        assertEquals(Arrays.asList("E1", "E2", "E3", "E4"), Forms.last("showF7").get("rows"));
    }
}
