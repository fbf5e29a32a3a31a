/*
 * Tests DesignerData on the designer-data sample's metadata: bill form F1 and its extension X1.
 * Before each test, the sample's setup runs again and the registered extension plug-ins are
 * cleared, so a plug-in registered in one test cannot act in another. arg returns the content a
 * recorded action passed, so tests can call createBlankModel, save, getDesignerMeatadata and
 * checkNumber directly. A context set inside a test replaces the sample's context for the rest of
 * that test.
 */
package kd.bos.designer.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Forms;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.extplugin.IDesignerDataExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** The designer data jobs on the sample script's metadata: a bill form F1 and its extension X1. */
public class DesignerDataTest {
    private JSONObject script;

    /** The content the designer saves: the call of this action in the sample script. */
    private JSONObject arg(int action, int index) {
        // An action's arguments start at position 3 of its array, so index 0 is its first
        // argument.
        return script.getJSONArray("actions").getJSONArray(action).getJSONObject(3 + index);
    }

    @Before
    public void load() throws Exception {
        script = Forms.loadSample("designer-data.json");
        // Clears the plug-in registry, which would otherwise keep the plug-in registered by
        // extensionPluginErrorsStopTheSave.
        PluginProxyImpl.clear();
    }

    private static Map<String, Object> params(String json) {
        return JSON.parseObject(json);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void createGivesFormAndEntityWithTheKeyAndAppRoute() {
        // The new entity's root item takes its dbRoute from app APP1, and the entity's Isv comes
        // from the sample context.
        Map<String, Object> design = new DesignerData().createBlankModel(params("{modelType:'BillFormModel',id:'tk_new',name:'New',bizappid:'APP1'}"));
        Map<String, Object> form = (Map<String, Object>) design.get("formmeta");
        Map<String, Object> entity = (Map<String, Object>) design.get("entitymeta");
        assertEquals("tk_new", form.get("Key"));
        // The form and entity metadata of one new model share a single Id.
        assertEquals(form.get("Id"), entity.get("Id"));
        Map<String, Object> root = ((List<Map<String, Object>>) entity.get("Items")).get(0);
        assertEquals("sys", root.get("dbRoute"));
        assertEquals("tkisv", entity.get("Isv"));
    }

    @Test(expected = KDException.class)
    public void createWithoutAppFails() {
        new DesignerData().createBlankModel(params("{modelType:'BillFormModel',id:'tk_new',name:'New'}"));
    }

    @Test
    public void copySavesTheFormsScriptPluginUnderTheNewKey() {
        // Copying F1 stores its script plug-in as a new ide_pluginscript row for isv tkisv. The
        // row's name is the new key, then "_JSScript_", then that row's own primary key.
        new DesignerData().createBlankModel(params("{isCopy:'true',srcFormId:'F1',id:'tk_copy',name:'Copy',modelType:'BillFormModel',bizappid:'APP1'}"));
        List<DynamicObject> rows = MemoryStore.get().query("ide_pluginscript", new QFilter[] { new QFilter("isv", "=", "tkisv") });
        assertEquals(1, rows.size());
        assertEquals("tk_copy_JSScript_" + rows.get(0).getPkValue(), rows.get(0).getString("txt_scriptname"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void saveChecksTheKeysThenStores() {
        // Action 5's key ends in _mob and action 6 has two fields keyed txt; each returns a
        // failure with its first error. Action 7 saves, and F1's entity number becomes tk_demo.
        Map<String, Object> mob = new DesignerData().save(arg(5, 0));
        assertEquals(false, mob.get("success"));
        assertEquals("表单标识不能用'_mob'做为后缀。", ((List<ErrorInfo>) mob.get("errors")).get(0).getError());
        Map<String, Object> dup = new DesignerData().save(arg(6, 0));
        assertEquals("txt 标识重复。", ((List<ErrorInfo>) dup.get("errors")).get(0).getError());
        assertEquals(true, new DesignerData().save(arg(7, 0)).get("success"));
        assertEquals("tk_demo", MetadataDao.getEntityNumberById("F1"));
    }

    @Test
    public void saveStopsWithoutIsvAndOnAnotherIsvsMetadata() {
        // An empty context has no isv, so the save fails. With isv 'other', the save fails because
        // the metadata belongs to another isv, while isDeveloper true lets the same content save.
        kd.bos.context.RequestContext.set(new JSONObject());
        assertEquals(false, new DesignerData().save(arg(7, 0)).get("success"));
        kd.bos.context.RequestContext.set(params("{isv:'other'}"));
        Map<String, Object> other = new DesignerData().save(arg(7, 0));
        assertTrue(other.get("errors").toString().contains("不属于当前开发商other"));
        JSONObject developer = (JSONObject) arg(7, 0).clone();
        developer.put("isDeveloper", true);
        assertEquals(true, new DesignerData().save(developer).get("success"));
    }

    @Test
    public void extensionPluginErrorsStopTheSave() {
        // The registered plug-in adds one level-2 error that names the model type. The save then
        // fails, and that error is the only one reported.
        PluginProxyImpl.register(IDesignerDataExtPlugin.class, e -> {
            ErrorInfo info = new ErrorInfo();
            info.setLevel(2);
            info.setError("blocked " + e.getModelType());
            e.getMetadata().addError(info);
        });
        Map<String, Object> result = new DesignerData().save(arg(7, 0));
        assertEquals(false, result.get("success"));
        assertEquals("[blocked BillFormModel]", result.get("errors").toString());
    }

    @Test
    public void readGivesFormAndEntityDesignRows() {
        // Action 8's content reads back two design rows, and checkNumber returns true for the
        // number tk_demo.
        List<AbstractDesignMeta> rows = new DesignerData().getDesignerMeatadata(arg(8, 0));
        assertEquals(2, rows.size());
        assertTrue(new DesignerData().checkNumber("tk_demo"));
    }
}
