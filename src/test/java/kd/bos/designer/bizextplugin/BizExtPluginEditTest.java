/*
 * Tests the extension plug-in edit form over stored plug-ins 7 and 8 and app APP0, numbered
 * sysext. Opening plug-in 7 fills its empty plugintype with "0" without marking the data changed.
 * Saving stamps the context's now value into the stored version, and enabling writes a bos_log row
 * built from the bill number and tied to APP0. Plug-in 8 has no bill number, so disabling it still
 * updates the store but writes no log row.
 */
package kd.bos.designer.bizextplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.designer.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The extension plug-in form: defaults on load, the version on save, and the enable log. */
public class BizExtPluginEditTest {
    /**
     * Plug-in 7 has a bill number but an empty type; plug-in 8 has type '1' but an empty bill
     * number.
     */
    private static final String STORE = "{'bos_bizextplugin':[{'id':7,'billno':'P01','plugintype':'','enable':'0'},"
            + "{'id':8,'billno':'','plugintype':'1','enable':'0'}],'bos_devportal_bizapp':[{'id':'APP0','number':'sysext'}]}";

    @Test
    public void loadSaveAndEnableAreStampedAndLogged() {
        Session.start("{'isv':'me','now':'1714521600000'}", STORE);
        FormView view = Session.open("bos_bizextplugin", "{'pkId':7}");
        assertEquals("0", view.getModel().getValue("plugintype"));
        assertFalse(view.getModel().isDataChanged());
        view.invokeOperation("save");
        // The version is read back from the store, not from the view, so this shows that the save
        // persisted it.
        assertEquals((Object) 1714521600000L, MemoryStore.get().find("bos_bizextplugin", 7).get("version"));
        view.invokeOperation("enable");
        assertEquals("P01，启用成功", MemoryStore.get().query("bos_log", null).get(0).get("opDescription"));
        // The log entry carries APP0, the id of the app numbered sysext.
        assertEquals("APP0", MemoryStore.get().query("bos_log", null).get(0).get("bizAppID"));
    }

    @Test
    public void aPluginWithoutNumberIsNotLogged() {
        Session.start("{'isv':'me'}", STORE);
        FormView view = Session.open("bos_bizextplugin", "{'pkId':8}");
        view.invokeOperation("disable");
        assertEquals("0", MemoryStore.get().find("bos_bizextplugin", 8).get("enable"));
        // An empty bill number means no bos_log row at all, not a row with a blank description.
        assertTrue(MemoryStore.get().query("bos_log", null).isEmpty());
    }
}
