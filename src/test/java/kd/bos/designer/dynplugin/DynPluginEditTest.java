/*
 * Drives the plug-in definition form in a session seeded by DynPlugins as developer "me". The
 * tests cover how the role fills interface type, client and event choices, how saving trims the
 * number and derives name and key, the preconditions of the script picker, the lock on another
 * developer's record, and which runtime cache a save empties.
 */
package kd.bos.designer.dynplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The dynamic plug-in definition form: role cascade, save, script picker and the developer guard. */
public class DynPluginEditTest {

    @Test
    public void roleCascadeAndSaveBuildTheNumber() {
        DynPlugins.start("me");
        FormView view = DynPlugins.open("bos_dynplugin", null);
        IDataModel m = view.getModel();
        // Role 1 fills interface type and client with "1" and offers form events such as
        // afterBindData.
        m.setValue("role", "1");
        assertEquals("1", m.getValue("interfacetype"));
        assertEquals("1", m.getValue("client"));
        assertTrue(Forms.comboValues("eventmethod").contains("afterBindData"));
        m.setValue("interfacetype", "2");
        m.setValue("eventmethod", "afterLoadData");
        // The surrounding spaces are trimmed when the record is saved.
        m.setValue("number", " kd/demo/MyPlugin.ts ");
        view.invokeOperation("save");
        long id = (Long) m.getValue("id");
        DynamicObject row = MemoryStore.get().find("bos_dynplugin", id);
        assertEquals("kd/demo/MyPlugin.ts", row.get("number"));
        assertEquals("afterLoadData", row.get("name"));
        // The key joins the class name without path or suffix, the event method and the new id;
        // name is copied from the event method and isv from the session.
        assertEquals("MyPlugin_afterLoadData_" + id, row.get("number_pk"));
        assertEquals("me", row.get("isv"));

        // Role 2 forces interface type 4, empties the client and leaves 4 as the only interface
        // choice.
        m.setValue("role", "2");
        assertEquals("4", m.getValue("interfacetype"));
        assertEquals("", m.getValue("client"));
        assertEquals(Arrays.asList("4"), Forms.comboValues("interfacetype"));
    }

    @Test
    public void numberByClassNameStripsSuffixPathAndPackage() {
        // After the ".ts" suffix goes, whatever precedes the last slash and the last dot is
        // removed; a blank name yields an empty string.
        assertEquals("Foo", DynPluginEdit.getNumberByClassName("a/b/c.Foo.ts"));
        assertEquals("Bar", DynPluginEdit.getNumberByClassName("kd.x.Bar"));
        assertEquals("", DynPluginEdit.getNumberByClassName(" "));
    }

    @Test
    public void pickScriptNeedsScriptTypeAndAppThenTakesTheClass() {
        DynPlugins.start("me");
        FormView view = DynPlugins.open("bos_dynplugin", null);
        view.getModel().setValue("role", "1");
        view.click("number_ts");
        // Without a code type the tip asks for the script kind; with code type 4 it asks for the
        // app next.
        assertTrue(Forms.last("showTipNotification").get("text").toString().contains("脚本"));
        view.getModel().setValue("codetype", "4");
        view.click("number_ts");
        assertEquals("请先选择所属应用。", Forms.last("showTipNotification").get("text"));

        // The NOCODE app is not offered, so asking for it shows a picker listing only APP1.
        view.f7("bizapp", "NOCODE");
        assertEquals(Arrays.asList("APP1"), Forms.last("showF7").get("rows"));
        view.f7("bizapp", "APP1");
        view.click("number_ts");
        Map<?, ?> params = (Map<?, ?>) Forms.last("showForm").get("params");
        assertEquals("DynamicFormModel", params.get("modelType"));
        assertEquals("APP1", params.get("bizappid"));
        // The script picker returns rows carrying ClassName, and that value fills both number and
        // number_ts.
        FormView.closeWithData("selectts", Arrays.asList(java.util.Collections.singletonMap("ClassName", "kd.x.Foo")));
        assertEquals("kd.x.Foo", view.getModel().getValue("number"));
        assertEquals("kd.x.Foo", view.getModel().getValue("number_ts"));
    }

    @Test
    public void anotherDevelopersRecordIsLockedAndNotSavedOrDeleted() {
        DynPlugins.start("me");
        FormView view = DynPlugins.open("bos_dynplugin", 13);
        // Record 13 is owned by "other", so opening it disables delete and save in a single
        // setEnable call.
        List<?> locked = (List<?>) Forms.shown("setEnable").get(0).get("keys");
        assertEquals(Arrays.asList("bar_delete", "bar_save"), locked);
        view.getModel().setValue("number", "kd.y.Changed");
        assertNull(view.invokeOperation("save"));
        assertNull(view.invokeOperation("delete"));
        assertEquals("请勿操作非本开发商的插件。", Forms.last("showTipNotification").get("text"));
        assertEquals("kd.y.Other", MemoryStore.get().find("bos_dynplugin", 13).get("number"));
    }

    @Test
    public void saveClearsTheRuntimeCacheOfItsKind() {
        DynPlugins.start("me");
        MemoryStore.get().cache("FormDynamicPluginCache").put("11", "Foo");
        MemoryStore.get().cache("EntityDynamicPluginCache").put("12", "OpBar");
        // Record 12 is an operation plug-in (role 2), so its save empties only the entity cache;
        // record 11, a form plug-in, then empties the form cache.
        DynPlugins.open("bos_dynplugin", 12).invokeOperation("save");
        assertTrue(MemoryStore.get().cache("EntityDynamicPluginCache").isEmpty());
        assertEquals("Foo", MemoryStore.get().cache("FormDynamicPluginCache").get("11"));
        DynPlugins.open("bos_dynplugin", 11).invokeOperation("save");
        assertTrue(MemoryStore.get().cache("FormDynamicPluginCache").isEmpty());
    }
}
