/*
 * Tests the business extension case form and the plug-in binding form. Each test starts a fresh
 * session whose store holds app APP1, numbered sysext. The context supplies either the isv and now
 * values that the forms stamp into rows and versions, or the kingscript flag used by the script
 * interface path. Results are read from the model, the recorded notifications, the store's
 * bizcase_datalake cache and its bos_log rows.
 */
package kd.bos.designer.bizextplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.ext.form.control.Markdown;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The case and binding forms: the sample text, the interface choice, binding rows and their guard. */
public class BizExtCaseEditTest {
    private static final String STORE = "{'bos_devportal_bizapp':[{'id':'APP1','number':'sysext'}]}";

    @Test
    public void savedCaseKeepsItsSampleAndGoesToTheDataLake() {
        // The 'now' value in the context is what the saved version takes, so the assertions can
        // compare against that exact number.
        Session.start("{'isv':'me','now':'1714521600000'}", STORE);
        FormView view = Session.open("bos_bizextcase", null);
        view.getModel().setValue("number", "C01");
        ((Markdown) view.getControl("md_sample")).input("hello");
        view.invokeOperation("save");
        // The markdown text is stored in sample_tag wrapped as a JSON object under the key text.
        assertEquals("{\"text\":\"hello\"}", view.getModel().getValue("sample_tag"));
        assertEquals(1714521600000L, view.getModel().getValue("version"));
        // The data-lake cache is keyed by case number and holds the saved case as JSON text,
        // including its sample_tag.
        Map<?, ?> doc = JSON.parseObject((String) MemoryStore.get().cache("bizcase_datalake").get("C01"));
        assertEquals("{\"text\":\"hello\"}", doc.get("sample_tag"));
        assertEquals("C01，绑定插件成功", MemoryStore.get().query("bos_log", null).get(0).get("opDescription"));
    }

    @Test
    public void interfaceTypeDecidesTheInterfaceAndThePicker() {
        Session.start("{'kingscript':true}", STORE);
        FormView view = Session.open("bos_bizextcase", null);
        view.getModel().setValue("interfacetype", "E");
        // Type E fixes the interface to the standard plug-in class. The script picker then refuses
        // with a tip, because it needs the script type.
        assertEquals("kd.bos.extplugin.StdExtPlugin", view.getModel().getValue("interface"));
        view.click("interface_ts");
        assertEquals("请先选择扩展接口类型为【脚本】，然后再选择接口定义脚本。", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("interfacetype", "S");
        // Switching to type S clears the interface to an empty string rather than null.
        assertEquals("", view.getModel().getValue("interface"));
        view.click("interface_ts");
        // While the case has no bizapp, the picker refuses. After APP1 is set, it opens the
        // ide_select_ts_plugin form instead.
        assertEquals("本业务场景未挂在业务应用下，不能添加脚本插件", Forms.last("showTipNotification").get("text"));
        view.getModel().setValue("bizapp", "APP1");
        view.click("interface_ts");
        assertEquals("ide_select_ts_plugin", Forms.last("showForm").get("formId"));
        // Closing the selectts child with one row writes that row's ClassName into interface.
        FormView.closeWithData("selectts", Arrays.asList(Collections.singletonMap("ClassName", "demo.If")));
        assertEquals("demo.If", view.getModel().getValue("interface"));
    }

    @Test
    public void bindingRowsAreStampedMappedAndGuarded() {
        Session.start("{'isv':'me','now':'1714521600000'}", STORE);
        FormView view = Session.open("bos_bizextpluginbind", null);
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        // Row 1, added by the second newentry, is stamped with the context's isv 'me' and its now
        // value as the version.
        assertEquals("me", view.getModel().getValue("pluginisv", 1));
        assertEquals(1714521600000L, view.getModel().getValue("pluginversion", 1));
        view.getModel().setValue("pluginenable_checkbox", false, 0);
        view.getModel().setValue("pluginisv", "other", 1);
        view.rowClick("entryentity", 1, false);
        // Row 1's isv is now 'other', so deleteentry returns null, shows a tip and leaves the row
        // in place.
        assertNull(view.invokeOperation("deleteentry"));
        assertEquals("请勿删除非本开发商注册的插件，如不需要可关闭【启用】选项。", Forms.last("showTipNotification").get("text"));
        view.invokeOperation("save");
        // On save, pluginenable follows each row's checkbox: row 0 was unchecked and gets "0",
        // while row 1 is left at "1".
        assertEquals("0", view.getModel().getValue("pluginenable", 0));
        assertEquals("1", view.getModel().getValue("pluginenable", 1));
        view.rowClick("entryentity", 0, false);
        // Row 0 still belongs to 'me', so its delete goes through and one row remains.
        assertNotNull(view.invokeOperation("deleteentry"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }
}
