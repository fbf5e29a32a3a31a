/*
 * Tests the case list and the plug-in list. Export with nothing selected shows a tip. Export with
 * a selection records an openUrl, and feeding that url back to import through closeWithData on
 * btnimport restores the deleted rows. An import url that points at no file ends in an error
 * notification. Enabling plug-ins from the list writes one log row naming every selected bill
 * number.
 */
package kd.bos.designer.bizextplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The case and plug-in lists: export, import back, the selection check and the status log. */
public class BizExtPluginListFilePluginTest {

    @Test
    public void exportedCasesComeBackOnImportAndGoToTheDataLake() {
        Session.start("{}", "{'bos_bizextcase':[{'id':1,'number':'C01','version':5},{'id':2,'number':'C02','version':6}]}");
        ListView list = (ListView) Session.open("BizExtCaseList", null);
        list.invokeOperation("exportxml");
        assertEquals("请选择需要导出的业务扩展场景。", Forms.last("showTipNotification").get("text"));
        list.select(Arrays.asList(1, 2));
        list.invokeOperation("exportxml");
        // The exported file's url is kept so the same file can be imported after the rows are
        // deleted.
        String url = (String) Forms.last("openUrl").get("url");
        list.invokeOperation("delete");
        // Deleting the selected cases empties the store, so every case found later must come from
        // the import.
        assertTrue(MemoryStore.get().query("bos_bizextcase", null).isEmpty());
        list.invokeOperation("importxml");
        FormView.closeWithData("btnimport", url);
        assertEquals("导入成功。", Forms.last("showSuccessNotification").get("text"));
        // Imported case 2 keeps its exported version 6, and C02 is written to the data-lake cache
        // again.
        assertEquals((Object) 6, MemoryStore.get().find("bos_bizextcase", 2).get("version"));
        assertNotNull(MemoryStore.get().cache("bizcase_datalake").get("C02"));
    }

    @Test
    public void importOfAMissingFileIsAnError() {
        Session.start("{}", "{}");
        ListView list = (ListView) Session.open("BizExtPluginList", null);
        list.invokeOperation("exportxml");
        assertEquals("请选择需要导出的业务扩展插件。", Forms.last("showTipNotification").get("text"));
        list.invokeOperation("importxml");
        FormView.closeWithData("btnimport", "tempfile/download.do?id=gone&name=x.zip");
        // The error text echoes the requested url after "no file".
        assertEquals("no file tempfile/download.do?id=gone&name=x.zip", Forms.last("showErrorNotification").get("text"));
    }

    @Test
    public void enablingPluginsFromTheListIsLoggedWithTheirNumbers() {
        Session.start("{}", "{'bos_bizextplugin':[{'id':7,'billno':'P01','enable':'0'},{'id':8,'billno':'P02','enable':'0'}]}");
        ListView list = (ListView) Session.open("BizExtPluginList", null);
        list.select(Arrays.asList(7, 8));
        list.invokeOperation("enable");
        // One log row covers both plug-ins, and its description opens with the string form of the
        // number list, [P01, P02].
        assertEquals("[P01, P02]，启用成功", MemoryStore.get().query("bos_log", null).get(0).get("opDescription"));
    }
}
