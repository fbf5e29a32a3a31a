/*
 * Tests script plug-ins on the binding form. script builds a row shaped like those the script
 * picker and the script editor return through closeWithData. Picking requires a bizapp on the
 * binding. Of three picked rows, only the new class b.B is added: a.A already exists and the empty
 * class name is skipped. Editing requires the focused row to be a script row, and it writes the
 * returned class and description back into that row. The second test edits a script class that no
 * ide_pluginscript row holds.
 */
package kd.bos.designer.bizextplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.mvc.form.FormView;

/** Script plug-ins on a binding: selecting without duplicates, and editing the focused script row. */
public class RegisterTSPluginEditTest {

    private static Map<String, Object> script(String className, String description) {
        Map<String, Object> m = new HashMap<>();
        m.put("ClassName", className);
        m.put("Description", description);
        return m;
    }

    @Test
    public void selectedScriptsAreAddedOnceAndTheFocusedOneIsEdited() {
        Session.start("{'kingscript':true}", "{'bos_devportal_bizapp':[{'id':'APP1','deployapp':'SVC1'}],"
                + "'ide_pluginscript':[{'id':'S9','classname':'b.B'}]}");
        FormView view = Session.open("bos_bizextpluginbind", null);
        view.invokeOperation("selectts");
        assertEquals("本业务场景未挂在业务应用下，不能添加脚本插件", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("bizapp", "APP1");
        view.invokeOperation("newentry");
        view.getModel().setValue("pluginclass", "a.A", 0);
        view.getModel().setValue("plugintype", "0", 0);
        view.invokeOperation("selectts");
        // a.A matches row 0 and the row with an empty ClassName is ignored, so only b.B is added,
        // as row 1 with plugintype "2".
        FormView.closeWithData("selectts", Arrays.asList(script("a.A", ""), script("b.B", "d"), script("", "x")));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("2", view.getModel().getValue("plugintype", 1));
        view.rowClick("entryentity", 0, false);
        view.invokeOperation("editts");
        // Row 0 was set to plugintype "0", which is not a script row, so editts stops with a tip.
        assertEquals("请先选择TS脚本插件", Forms.last("showTipNotification").get("text"));
        view.rowClick("entryentity", 1, false);
        view.invokeOperation("editts");
        // The editor receives APP1's deployapp, SVC1, as ServiceAppId.
        assertEquals("SVC1", ((Map<?, ?>) Forms.last("showForm").get("params")).get("ServiceAppId"));
        FormView.closeWithData("editts", script("b.B2", "d2"));
        assertEquals("b.B2", view.getModel().getValue("pluginclass", 1));
        // The returned ClassName and Description land in pluginclass and pluginremark of the
        // focused row 1.
        assertEquals("d2", view.getModel().getValue("pluginremark", 1));
    }

    @Test
    public void editingAScriptThatIsGoneShowsATip() {
        Session.start("{}", "{}");
        FormView view = Session.open("bos_bizextpluginbind", null);
        view.invokeOperation("newentry");
        view.getModel().setValue("pluginclass", "x.Gone", 0);
        view.getModel().setValue("plugintype", "2", 0);
        view.invokeOperation("editts");
        // The row has script type "2", but the store is empty, so no definition matches x.Gone and
        // a tip is shown.
        assertEquals("根据脚本插件路径未能找到插件定义，可能已经被删除了。", Forms.last("showTipNotification").get("text"));
    }
}
