/*
 * Drives the import-data and open-analysis-view parameter editors through Forms. Each test opens a
 * plug-in with a JSON parameter, acts on the view, and then checks the model, the recorded upload
 * and form requests, and the parameter the plug-in builds.
 */
package kd.bos.designer.property.parameter;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.Forms;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.OpenQingViewParameter;
import kd.bos.mvc.form.FormView;

/** The import-data editor (plug-ins and template files) and the open-analysis-view parameter. */
public class ImportAndQingParaEditPluginsTest {

    @Test
    public void importDataRestoresAndUploadsTemplates() {
        // Plugins arrives as a JSON text inside the parameter, while PreInsFiles is a real array;
        // the one saved template is disabled so it can be told apart from uploaded ones.
        FormView view = Forms.open("ImportDataParaEditPlugin",
                "{'formId':'bill1','Parameter':{'Plugins':'[{\"ClassName\":\"a.B\"}]','PreInsFiles':[{'Url':'/t/old.xlsx','Enabled':false}]}}");
        view.itemClick("advcontoolbarap", "btnupload");
        // Forms.last gives the most recent recorded call of that kind, here the upload dialog
        // request.
        Map<String, Object> upload = Forms.last("showUpload");
        assertEquals(".xlsx", upload.get("suffix"));
        assertEquals("upload_callback", upload.get("key"));
        // The two uploaded files are appended after the restored row: 1 + 2 = 3 rows, with the old
        // row first and unchanged and each new row enabled.
        view.upload("upload_callback", JSON.parseArray("[{'url':'/t/a.xlsx'},{'url':'/t/b.xlsx'}]").toArray(), new Object[] { "a.xlsx", "b.xlsx" });
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals("/t/old.xlsx", rows.get(0).get("preinsfile"));
        assertEquals(false, rows.get(0).get("enabled"));
        assertEquals("/t/b.xlsx", rows.get(2).get("preinsfile"));
        assertEquals(true, rows.get(2).get("enabled"));

        // Clicking the plug-ins field opens the script picker filtered to import data and seeded
        // with the one restored class name.
        view.click("plugins");
        assertEquals("importData", ((Map<?, ?>) Forms.last("showForm").get("params")).get("scriptfiltertype"));
        assertEquals(1, ((java.util.List<?>) ((Map<?, ?>) Forms.last("showForm").get("params")).get("value")).size());
    }

    @Test
    public void importDataWithoutParameterStartsEmpty() {
        // An empty JSON object has no Parameter, so the plug-ins value is an empty text rather
        // than null, and there are no template rows.
        FormView view = Forms.open("ImportDataParaEditPlugin", "{}");
        assertEquals("", view.getModel().getValue("plugins"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    public void openQingViewShowsAndReturnsTheValue() {
        FormView view = Forms.open("OpenQingViewPlugin", "{'Parameter':{'value':'v1'}}");
        assertEquals("v1", view.getModel().getValue("value"));
        view.getModel().setValue("value", "v2");
        // The plug-in is the first one registered with the view's plug-in proxy; check passes, and
        // get then builds the parameter from the edited value, v2, not the opened v1.
        AbstractOpParameterPlugin<?> plugin = (AbstractOpParameterPlugin<?>) view.getService(FormViewPluginProxy.class).getPlugIns().get(0);
        assertEquals(true, plugin.check(new StringBuilder()));
        assertEquals("v2", ((OpenQingViewParameter) plugin.get()).getValue());
    }
}
