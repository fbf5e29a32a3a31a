/*
 * Exercises the metadata log screens against the in-memory DAO, database and store. Before each
 * test form F1 is written three times, each save followed by a log entry, so there are versions to
 * list, compare and restore. The tests cover the restore form, the log list and its tabbed host,
 * refusals driven by the designer state passed as form parameters, cleaning old logs, restoring an
 * extension and looking up a form's app and unit.
 */
package kd.bos.designer.meta.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.form.MessageBoxResult;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.service.metadata.MetadataLogServiceImpl;

/** Metadata logs: a form saved twice is listed, compared, restored; logs are filtered, embedded and cleaned. */
public class MetaLogTest {
    /**
     * Forty days in milliseconds: the time of the third log, late enough to survive the cleaning
     * test.
     */
    private static final long EXT = 40L * 24 * 3600 * 1000;
    /**
     * Designer state passed to each form; a test appends a key to override one flag, and the later
     * key wins.
     */
    private static final String PERM = "'id':'F1','gray':false,'prod':false,'deploy':false,'currentIsvIsBank':false,'isvIsSame':true";

    @Before
    public void saveTwice() {
        Session.start("{}", "{}");
        MetadataDao.reset();
        DB.reset();
        // The design row starts F1 at version 1, and the relation gives it app A1 and unit U1,
        // which restore needs.
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fversion) values ('F1', '1')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizunitrelform (fformid, fbizappid, fbizunitid) values ('F1', 'A1', 'U1')");
        // Three saves leave version 4: type-1 logs at 1000 and 2000 ms and a type-2 log at EXT.
        save("first", 1000, 1);
        save("second", 2000, 1);
        save("ext", EXT, 2);
    }

    /** The designer saves the form and writes a log of that type at that time. */
    private static void save(String name, long now, int type) {
        // Each save runs as user 7 of developer tkisv, with the clock at the log time.
        RequestContext.set(JSON.parseObject("{'user':7,'isv':'tkisv','now':" + now + "}"));
        AbstractMetadata form = (AbstractMetadata) MetadataSerializer.fromMap(JSON.parseObject(
                "{'_Type_':'FormMetadata','Id':'F1','Key':'tk_demo','Name':{'zh_CN':'" + name + "'},'ModelType':'BillFormModel'}"));
        new MetadataWriter("BillFormModel").save(false, form);
        new MetadataLogServiceImpl().addMetaLog("F1", "tk_demo", type, now, 0);
    }

    private static String storedName() {
        return MetadataDao.readMeta("F1", MetaCategory.Form).getName().getLocaleValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastParams() {
        return (Map<String, Object>) Forms.last("showForm").get("params");
    }

    @Test
    public void restoreFormListsComparesAndRestoresAVersion() {
        FormView view = Session.open("MetaDataLogRestorePlugin", "{" + PERM + "}");
        // Rows list versions newest first; each save raised F1 by one from 1.
        assertEquals(Arrays.asList(4L, 3L, 2L), Arrays.asList(view.getModel().getValue("version", 0),
                view.getModel().getValue("version", 1), view.getModel().getValue("version", 2)));
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).fireHyperLinkClick("operate", 2);
        // The compare link on row 2 sets version 2 against the current version 4 and hands over
        // the saved form text, named first.
        assertEquals("2", lastParams().get("oldCommitId"));
        assertEquals("4", lastParams().get("newCommitId"));
        assertTrue(((String) lastParams().get("lastDym")).contains("first"));
        view.click("btnok");
        assertEquals("请先选中一条记录。", Forms.last("showTipNotification").get("text"));
        view.rowClick("entryentity", 2, false);
        view.click("btnok");
        // After Yes, version 2 is written back: the name returns to first, the version rises to 5
        // and a fourth log is added.
        FormView.answerConfirm("restoreConfirmCallBack", MessageBoxResult.Yes);
        assertEquals("success", ((Map<?, ?>) Forms.last("returnDataToParent").get("data")).get("status"));
        assertEquals("first", storedName());
        assertEquals(5L, MetadataDao.getVersion("F1"));
        assertEquals(4, MemoryStore.get().query("meta_log", null).size());
    }

    @Test
    public void restoreIsRefusedByTheDesignerStateAndNeedsTheFormsApp() {
        // A gray form and a form of another developer are refused with an error before any
        // confirm.
        String[][] cases = { { "'gray':true", "灰度功能不允许编辑元数据。" }, { "'isvIsSame':false", "资源不属于当前开发商，请进入开发平台应用，将资源扩展后再进行编辑。" } };
        for (String[] c : cases) {
            FormView view = Session.open("MetaDataLogRestorePlugin", "{" + PERM + "," + c[0] + "}");
            view.rowClick("entryentity", 0, false);
            view.click("btnok");
            assertEquals(c[1], Forms.last("showErrorNotification").get("text"));
        }
        // Without the app relation restore stops at a tip, shows no confirm and keeps the last
        // saved name.
        DB.execute(DBRoute.meta, "delete from t_meta_bizunitrelform");
        FormView view = Session.open("MetaDataLogRestorePlugin", "{" + PERM + "}");
        view.rowClick("entryentity", 0, false);
        view.click("btnok");
        assertEquals("当前表单所属分组或应用不能为空。", Forms.last("showTipNotification").get("text"));
        assertNull(Forms.last("showConfirm"));
        assertEquals("ext", storedName());
    }

    @Test
    public void logListComparesRestoresAndCloses() {
        ListView list = (ListView) Session.open("meta_log_bizobjext", "{'designerMetaLog':'true','bizext':'false'," + PERM + "}");
        // Outside extension mode the list shows the two type-1 logs by time, not the type-2 one.
        assertEquals(Arrays.asList(1000L, 2000L), Forms.last("listRows").get("rows"));
        list.click("restore");
        assertEquals("请先选中一条记录。", Forms.last("showTipNotification").get("text"));
        List<?> entries = (List<?>) Forms.last("listRows").get("entryRows");
        list.select(Arrays.asList(entries.get(0)));
        list.invokeOperation("operate");
        assertEquals("2", lastParams().get("oldCommitId"));
        assertEquals("4", lastParams().get("newCommitId"));
        list.click("restore");
        FormView.answerConfirm("restoreConfirmCallBack", MessageBoxResult.Yes);
        // Restore and close both answer the parent with an action, restore adding the status.
        assertEquals("{\"action\":\"restore\",\"status\":\"success\"}", JSON.toJSONString(Forms.last("returnDataToParent").get("data")));
        assertEquals("first", storedName());
        list = (ListView) Session.open("meta_log_bizobjext", "{'designerMetaLog':'true','bizext':'false'," + PERM + "}");
        list.click("close");
        assertEquals("{\"action\":\"close\"}", JSON.toJSONString(Forms.last("returnDataToParent").get("data")));
        assertTrue(list.isClosed());
    }

    @Test
    public void compareTakesVersionZeroForAFormWithoutADesignRow() {
        // Without the design row the current version is taken as 0.
        DB.execute(DBRoute.meta, "delete from t_meta_formdesign");
        ListView list = (ListView) Session.open("meta_log_bizobjext", "{'designerMetaLog':'true','bizext':'false'," + PERM + "}");
        list.select(Arrays.asList(((List<?>) Forms.last("listRows").get("entryRows")).get(0)));
        list.invokeOperation("operate");
        assertEquals("0", lastParams().get("newCommitId"));
    }

    @Test
    public void hostEmbedsTheLogListOfItsTabAndPassesTheResultUp() {
        FormView host = Session.open("MetaLogBizExtPlugin", "{'designerMetaLog':'true','bizext':'true'," + PERM + "}");
        // As an extension host the form embeds the log list with bizObjExtKey testdeploy, showing
        // the type-1 logs first.
        assertEquals("testdeploy", lastParams().get("bizObjExtKey"));
        assertEquals(Arrays.asList(1000L, 2000L), Forms.last("listRows").get("rows"));
        ((kd.bos.form.container.Tab) host.getControl("tabap")).fireTabSelected("savetabap");
        // The save tab switches the embedded list to the type-2 log written at EXT.
        assertEquals(Arrays.asList(EXT), Forms.last("listRows").get("rows"));
        // A close from the embedded list is passed up unchanged and also closes the host.
        FormView.closeWithData("metaLogCallBack", JSON.parseObject("{'action':'close'}"));
        assertEquals("{\"action\":\"close\"}", JSON.toJSONString(Forms.last("returnDataToParent").get("data")));
        assertTrue(host.isClosed());
        // Outside extension mode the tab control is hidden and no extension key is passed.
        Session.open("MetaLogBizExtPlugin", "{'designerMetaLog':'true','bizext':'false'," + PERM + "}");
        assertTrue(Forms.shown("setVisible").stream().anyMatch(m -> "MetaLogBizExtPlugin".equals(m.get("view"))
                && Arrays.asList("tabap").equals(m.get("keys"))));
        assertNull(lastParams().get("bizObjExtKey"));
    }

    @Test
    public void cleaningKeepsHalfAYearOfLogsAndIsLogged() {
        // With the clock at 200 days, the logs at 1 and 2 seconds are cleaned while the one at 40
        // days stays.
        RequestContext.set(JSON.parseObject("{'user':7,'now':" + (200L * 24 * 3600 * 1000) + "}"));
        FormView list = Session.open("MetaDataLogListPlugin", null);
        list.itemClick("toolbarap", "cleanlog");
        // Answering No deletes nothing, so all three logs remain.
        FormView.answerConfirm("cleanlog", MessageBoxResult.No);
        assertEquals(3, MemoryStore.get().query("meta_log", null).size());
        list.itemClick("toolbarap", "cleanlog");
        FormView.answerConfirm("cleanlog", MessageBoxResult.Yes);
        assertEquals(Arrays.asList(EXT), Forms.last("listRows").get("rows"));
        // Cleaning writes one row to the log database's version table and one operation log entry.
        assertEquals(1, (int) DB.query(DBRoute.log, "select count(*) from t_log_metaversion", rs -> rs.next() ? rs.getInt(1) : 0));
        assertEquals("清理日志", MemoryStore.get().query("bos_log", null).get(0).getString("opName"));
    }

    @Test
    public void extensionRestoreWritesTheExtensionRecord() {
        // Extension X1 starts with status 2 and its own app relation.
        DB.execute(DBRoute.meta, "insert into t_meta_bizobj_ext (fid, fstatus) values ('X1', '2')");
        DB.execute(DBRoute.meta, "insert into t_meta_bizunitrelform (fformid, fbizappid, fbizunitid) values ('X1', 'A1', 'U1')");
        MetadataDao.load(Arrays.asList(JSON.parseObject("{'_Type_':'FormMetadata','Id':'X1','Key':'tk_ext','Name':{'zh_CN':'ext v1'},"
                + "'ModelType':'BillFormModel','ModifierId':'7'}")));
        new MetadataLogServiceImpl().addMetaLog("X1", "tk_ext", 2, 5000, 0);
        ListView list = (ListView) Session.open("meta_log_bizobjext", "{'designerMetaLog':'true','bizext':'true',"
                + "'bizObjExtKey':'testsave'," + PERM.replace("F1", "X1") + "}");
        list.select(Arrays.asList(((List<?>) Forms.last("listRows").get("entryRows")).get(0)));
        list.click("restore");
        FormView.answerConfirm("restoreConfirmCallBack", MessageBoxResult.Yes);
        // Restore sets the extension row's status to 1, its modifier to 7 and its form data to the
        // restored text.
        assertEquals("[1, 7, true]", String.valueOf((Object) DB.query(DBRoute.meta, "select fstatus, fmodifier, fformdata_tag from t_meta_bizobj_ext",
                rs -> rs.next() ? Arrays.<Object>asList(rs.getString(1), rs.getLong(2), rs.getString(3).contains("ext v1")) : null)));
    }

    @Test
    public void appAndUnitOfAFormAreNullWithoutARelation() {
        // A TreeMap gives a fixed key order for the text compare; a form with no relation row
        // gives null.
        assertEquals("{bizAppId=A1, bizUnitId=U1}", String.valueOf(new java.util.TreeMap<>(MetaLogDao.getAppIdAndUnitId("F1"))));
        assertNull(MetaLogDao.getAppIdAndUnitId("F2"));
    }
}
