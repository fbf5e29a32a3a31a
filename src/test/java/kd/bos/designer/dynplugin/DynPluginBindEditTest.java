/*
 * Drives the plug-in binding form in an in-memory session seeded by DynPlugins as developer "me".
 * The tests check the tips shown before a form is chosen, how the chosen plug-in narrows the form
 * picker, how the run condition and operation pickers are fed from that form, how the saved number
 * is built, and that another developer's binding survives a delete.
 */
package kd.bos.designer.dynplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The binding form: the form picker, the run condition, the operation picker and the saved number. */
public class DynPluginBindEditTest {

    @Test
    public void bindToAFormWithARunConditionAndSave() {
        DynPlugins.start("me");
        FormView view = DynPlugins.open("bos_dynpluginbind", null);
        IDataModel m = view.getModel();
        view.click("runconditiondesc");
        assertEquals("请先选择页面。", Forms.last("showTipNotification").get("text"));
        m.setValue("dynplugin", 11);
        assertEquals(true, Forms.last("setVisible").get("visible"));
        // Only F1 is offered for plug-in 11, so asking for F2 shows a list holding F1 and leaves
        // the field empty.
        view.f7("objecttype", "F2");
        assertEquals(Arrays.asList("F1"), Forms.last("showF7").get("rows"));
        assertNull(m.getValue("objecttype"));
        view.f7("objecttype", "F1");
        view.click("runconditiondesc");
        Map<?, ?> params = (Map<?, ?>) Forms.last("showForm").get("params");
        assertEquals("demo_bill", params.get("entitynumber"));
        assertTrue(params.get("treenodes").toString().contains("\"id\":\"amount\""));
        FormView.closeWithData("runconditiondesc", "{'expression':'amount > 100','exprDesc':'amount over 100'}");
        assertEquals("amount over 100", m.getValue("runconditiondesc"));
        view.invokeOperation("save");
        long id = (Long) m.getValue("id");
        // The number joins the entity number, the class name from "kd/x/Foo.ts", the event method
        // and the new id.
        assertEquals("demo_bill_Foo_afterLoadData_" + id, MemoryStore.get().find("bos_dynpluginbind", id).get("number"));

        m.setValue("runconditiondesc", "");
        assertEquals("", m.getValue("runcondition_tag"));
        // Switching to plug-in 13 clears the chosen form, and its picker offers only the dynamic
        // form F4.
        m.setValue("dynplugin", 13);
        assertNull(m.getValue("objecttype"));
        view.f7("objecttype", null);
        assertEquals(Arrays.asList("F4"), Forms.last("showF7").get("rows"));
    }

    @Test
    public void pickAnEntityOperationForAnOperationPlugin() {
        DynPlugins.start("me");
        FormView view = DynPlugins.open("bos_dynpluginbind", null);
        view.click("operationkey");
        assertNull(Forms.last("showForm"));
        view.getModel().setValue("dynplugin", 12);
        assertEquals(true, Forms.last("setMustInput").get("mustInput"));
        view.f7("objecttype", "F1");
        view.click("operationkey");
        FormView picker = (FormView) kd.bos.mvc.SessionManager.getCurrent().getActiveView();
        // F1 has save, submit and close, but the picker lists two operations, so row 1 is submit.
        assertEquals(2, picker.getModel().getEntryEntity("operation_list").size());
        picker.rowClick("operation_list", 1, true);
        assertEquals("submit", view.getModel().getValue("operationkey"));
    }

    @Test
    public void anotherDevelopersBindingIsNotDeleted() {
        DynPlugins.start("me");
        // Binding 22 belongs to developer "other", so delete returns null and the row keeps its
        // number.
        assertNull(DynPlugins.open("bos_dynpluginbind", 22).invokeOperation("delete"));
        assertEquals("请勿操作非本开发商的插件。", Forms.last("showTipNotification").get("text"));
        assertEquals("b22", MemoryStore.get().find("bos_dynpluginbind", 22).get("number"));
    }
}
