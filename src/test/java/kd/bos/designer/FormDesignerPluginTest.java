/*
 * Runs the example form-designer script through Run.run and then reads what the session recorded.
 * The first test keeps only the script's first three actions. The assertions show that these open
 * bill F1 in the designer, open a property editor for item A1 and save, and the test then reads
 * F1's stored designer metadata back from MetadataDao. The second test runs the script with no
 * actions, so only its setup and the opening of the page happen. It then edits the live form
 * content directly and fires a key press, so the save check meets a draft operation.
 */
package kd.bos.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.Run;
import kd.bos.form.control.FormDesigner;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** The designer page: open a saved bill, edit a property through an editor, save; the draft check. */
public class FormDesignerPluginTest {

    /**
     * Reads the script from example/scripts under the basedir system property, or under the
     * working directory when that is unset, and decodes it as UTF-8. Each call parses a new
     * object, so trimming its actions in one test does not touch the next test.
     */
    private static JSONObject script() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."), "example/scripts/form-designer.json")), StandardCharsets.UTF_8));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openEditAndSaveStoresTheNewVersion() throws Exception {
        JSONObject s = script();
        // subList(0, 3) keeps the actions at positions 0, 1 and 2; any later actions in the script
        // are not run in this test.
        s.put("actions", s.getJSONArray("actions").subList(0, 3));
        Run.run(s);
        assertEquals("BillFormModel", Forms.shown("designerOpen").get(0).get("modelType"));
        assertEquals("A1", ((Map<String, Object>) Forms.last("showForm").get("params")).get("itemId"));
        assertEquals("保存成功。", Forms.last("showSuccessNotification").get("text"));
        // Reads the saved metadata from the DAO rather than from the view, so the name set through
        // the editor at Items index 1 is shown to have reached storage.
        Map<String, Object> entity = (Map<String, Object>) MetadataDao.loadDesignerMetadata("F1").get("entitymeta");
        assertEquals("Text 2", ((List<Map<String, Object>>) entity.get("Items")).get(1).get("Name"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDraftOperationBlocksTheSave() throws Exception {
        JSONObject s = script();
        // An empty action list still runs the script's context and setup, leaving the designer
        // view active for the direct edits below.
        s.put("actions", new JSONArray());
        Run.run(s);
        FormView view = SessionManager.getCurrent().getActiveView();
        Map<String, Object> content = ((FormDesigner) view.getControl("formdesigner")).getContent();
        ((List<Map<String, Object>>) ((Map<String, Object>) content.get("formmeta")).get("Items")).get(1).put("OperationKey", "draft");
        ((FormDesigner) view.getControl("formdesigner")).fireKeyDown(true, 83);
        // Item 1 now carries OperationKey "draft", so the save started by the key press ends in
        // the error notification, and the null success record shows that nothing was saved.
        assertEquals("现在draft全部修改为save,请修改后保存", Forms.last("showErrorNotification").get("text"));
        assertNull(Forms.last("showSuccessNotification"));
    }
}
