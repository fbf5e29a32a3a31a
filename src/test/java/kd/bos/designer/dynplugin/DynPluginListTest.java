/*
 * Drives the definition list and the binding list in sessions seeded by DynPlugins. Delete and
 * disable refuse any selection holding another developer's record, while with no developer in the
 * context every record may go; each accepted change empties the matching cache. Export writes a
 * file whose id is registered in the distribute cache, and importing that URL brings deleted
 * records back.
 */
package kd.bos.designer.dynplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The definition and binding lists: guarded delete and disable, the list filter, export and import. */
public class DynPluginListTest {

    @Test
    public void deleteIsRefusedWhenAnotherDevelopersPluginIsSelected() {
        DynPlugins.start("me");
        MemoryStore.get().cache("FormDynamicPluginCache").put("11", "Foo");
        ListView list = (ListView) DynPlugins.open("DynPluginList", null);
        // Record 13 belongs to "other", so the mixed selection is refused as a whole.
        list.select(Arrays.asList(11, 13));
        assertNull(list.invokeOperation("delete"));
        assertEquals("包含非当前开发商插件，不能删除。", Forms.last("showTipNotification").get("text"));
        // An empty selection gets the tip that the data no longer exists.
        list.select(Arrays.asList());
        assertNull(list.invokeOperation("delete"));
        assertEquals("数据不存在，请刷新后重试。", Forms.last("showTipNotification").get("text"));
        list.select(Arrays.asList(11));
        assertNotNull(list.invokeOperation("delete"));
        // Deleting 11, a form plug-in, also empties the form plug-in cache.
        assertNull(MemoryStore.get().find("bos_dynplugin", 11));
        assertTrue(MemoryStore.get().cache("FormDynamicPluginCache").isEmpty());
    }

    @Test
    public void withNoDeveloperEveryPluginMayBeDeleted() {
        // A null developer leaves isv out of the request context, and then record 13 of "other"
        // may be deleted.
        DynPlugins.start(null);
        ListView list = (ListView) DynPlugins.open("DynPluginList", null);
        list.select(Arrays.asList(13));
        assertNotNull(list.invokeOperation("delete"));
        assertNull(MemoryStore.get().find("bos_dynplugin", 13));
    }

    @Test
    public void bindingListHidesFormlessBindingsAndGuardsDisable() {
        DynPlugins.start("me");
        MemoryStore.get().cache("DynamicPluginBindDesignMeta").put("21", "b21");
        ListView list = (ListView) DynPlugins.open("DynPluginBindList", null);
        // Binding 23 has no form, so only 21 and 22 are listed.
        assertEquals(Arrays.asList(21, 22), Forms.last("listRows").get("rows"));
        list.select(Arrays.asList(21, 22));
        // Disable with binding 22 of "other" selected is refused with the same text as delete.
        assertNull(list.invokeOperation("disable"));
        assertEquals("包含非当前开发商插件，不能删除。", Forms.last("showTipNotification").get("text"));
        list.select(Arrays.asList(21));
        list.invokeOperation("disable");
        assertEquals("0", MemoryStore.get().find("bos_dynpluginbind", 21).get("enable"));
        assertTrue(MemoryStore.get().cache("DynamicPluginBindDesignMeta").isEmpty());
    }

    @Test
    public void exportThenImportRestoresTheRecordsAndClearsTheirCache() {
        DynPlugins.start("me");
        MemoryStore.get().cache("DynamicPluginDesignMeta").put("11", "Foo");
        ListView list = (ListView) DynPlugins.open("DynPluginList", null);
        list.invokeOperation("exportxml");
        assertEquals("请选择需要导出的动态插件定义。", Forms.last("showTipNotification").get("text"));
        list.select(Arrays.asList(11, 12));
        list.invokeOperation("exportxml");
        String url = (String) Forms.last("openUrl").get("url");
        // The regex keeps the id query parameter of the export URL; the distribute cache holds a
        // check entry under that id.
        assertTrue(MemoryStore.get().cache("distribute").containsKey("TempFileCheckId:" + url.replaceAll(".*id=([^&]*).*", "$1")));
        // The selection still holds 11 and 12, so both are deleted before the import.
        list.invokeOperation("delete");
        assertNull(MemoryStore.get().find("bos_dynplugin", 12));

        list.invokeOperation("importxml");
        // An id with no stored file gives an error containing "no file".
        FormView.closeWithData("btnimport", "tempfile/download.do?id=none");
        assertTrue(Forms.last("showErrorNotification").get("text").toString().contains("no file"));
        list.invokeOperation("importxml");
        FormView.closeWithData("btnimport", url);
        assertEquals("导入成功。", Forms.last("showSuccessNotification").get("text"));
        assertEquals("kd.x.OpBar", MemoryStore.get().find("bos_dynplugin", 12).get("number"));
        // The re-imported records are listed after 13.
        assertEquals(Arrays.asList(13, 11, 12), Forms.last("listRows").get("rows"));
        assertTrue(MemoryStore.get().cache("DynamicPluginDesignMeta").isEmpty());
    }
}
