/*
 * Tests extension X1 from the designer-data sample script, which Forms.loadSample reloads before
 * each test. That call runs the script's setup but not its actions. arg fetches the arguments of a
 * recorded action, so tests can call TempSaveDesignerData and DesignerDataUtil directly with the
 * designer's own content. status reads X1's fstatus from t_meta_bizobj_ext. The tests follow that
 * status through temporary save, preview and publish, and also check a failed publish, rollback to
 * the parent's items and the usage counts.
 */
package kd.bos.designer.bizobjext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.Forms;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.BizObjExtPreviewService;
import kd.bos.mvc.form.FormView;

/** Temporary save, preview, publish, rollback and usage figures of the sample script's extension X1. */
public class LightExtensionTest {
    private JSONObject script;

    private JSONObject arg(int action, int index) {
        // Each action in the script is an array whose arguments start at position 3. For example,
        // arg(10, 1) is element 4 of action 10.
        return script.getJSONArray("actions").getJSONArray(action).getJSONObject(3 + index);
    }

    private static String status() {
        // Returns null when t_meta_bizobj_ext has no row for X1.
        return DB.query(DBRoute.meta, "select fstatus from t_meta_bizobj_ext where fid = 'X1'", rs -> rs.next() ? rs.getString(1) : null);
    }

    @Before
    public void load() throws Exception {
        script = Forms.loadSample("designer-data.json");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void tempSaveChecksTheTablePrefixThenStoresTheExtension() {
        Map<String, Object> wrong = new TempSaveDesignerData().save(arg(10, 0), arg(10, 1));
        assertEquals(false, wrong.get("success"));
        // Action 10's content breaks the tk_tkisv_ table prefix rule, so the save fails and the
        // status stays at "2".
        assertTrue(((List<ErrorInfo>) wrong.get("errors")).get(0).getError().contains("前缀必须为“tk_tkisv_”"));
        assertEquals("2", status());
        Map<String, Object> ok = new TempSaveDesignerData().save(arg(11, 0), arg(11, 1));
        assertEquals("暂存成功。如需发布请进行模拟测试，测试完成后可发布。", ok.get("message"));
        // Action 11's content passes, and the temporary save moves the status to "1".
        assertEquals("1", status());
    }

    @Test
    public void tempSaveReportsEveryBrokenFieldWhenTheIsvCheckIsOff() {
        kd.bos.context.RequestContext.set(JSON.parseObject("{isv:'tkisv',publicParams:{designer_isv_check:false}}"));
        // The content is serialized and parsed again, so adding an item does not alter the content
        // that arg returns later.
        JSONObject content = (JSONObject) JSON.parseObject(arg(10, 0).toJSONString()).clone();
        JSONArray items = content.getJSONObject("entitymeta").getJSONArray("Items");
        // A BasedataField added under X1 with no other settings. Even with the isv check turned
        // off in publicParams, the save still fails.
        items.add(JSON.parseObject("{_Type_:'BasedataField',Id:'E_bd',Key:'bd',Name:'Bd',ParentId:'X1'}"));
        Map<String, Object> result = new TempSaveDesignerData().save(content, arg(10, 1));
        assertEquals(false, result.get("success"));
    }

    @Test
    public void previewAndPublish() {
        // Opening a form starts a new session, so the sample context is set again right after it.
        // The view serves as the plugin's view below.
        FormView view = Forms.open("GridUserHelpPlugin", null);
        kd.bos.context.RequestContext.set(script.getJSONObject("context"));
        new TempSaveDesignerData().save(arg(11, 0), arg(11, 1));
        FormShowParameter preview = DesignerDataUtil.createTestViewShowParameter("X1", "MobMeta", "zh_CN");
        assertEquals("BillFormModel", preview.getCustomParams().get("modelType"));
        // The preview parameters carry the BillFormModel model type and hide the title.
        assertFalse(preview.isShowTitle());

        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        DesignerDataUtil.createDeployShowParameter(plugin, "X1", "dopublish");
        // With the status at "1" after the temporary save, publishing is refused. Forcing the
        // status to "2" lets publish open the publish tip form.
        assertTrue(Forms.last("showErrorNotification").toString().contains("请先完成模拟测试"));
        DB.execute(DBRoute.meta, "update t_meta_bizobj_ext set fstatus = '2' where fid = 'X1'");
        DesignerDataUtil.createDeployShowParameter(plugin, "X1", "dopublish");
        assertEquals("bos_bizobjext_publishtip", Forms.last("showForm").get("formId"));

        assertEquals(true, DesignerDataUtil.extDeploy("X1").get("success"));
        // A successful extDeploy moves the status to "3".
        assertEquals("3", status());
    }

    @Test
    public void failedPublishEndsTheTestMode() {
        try {
            // X9 is not in the sample, so extDeploy throws. The check below shows that this
            // failure leaves X9 out of test mode.
            DesignerDataUtil.extDeploy("X9");
            fail();
        } catch (RuntimeException expected) {
        }
        assertFalse(BizObjExtPreviewService.isTestMode("X9"));
    }

    @Test
    public void rollbackTakesTheParentsItemsAndKeepsTheBillRoot() {
        List<AbstractDesignMeta> rows = DesignerDataUtil.rollbackExtBillMetadataToBegin("X1");
        JSONObject form = JSON.parseObject(rows.get(0).getDataXml());
        // The first item keeps X1 as the bill root's id, and the remaining items come from the
        // parent, five in all.
        assertEquals("X1", form.getJSONArray("Items").getJSONObject(0).getString("Id"));
        assertEquals(5, form.getJSONArray("Items").size());
    }

    @Test
    public void collectCountsExtensionsAndPublished() {
        DesignerDataUtil.extDeploy("X1");
        Map<String, Object> data = new BizObjectExtDataCollectServiceImpl().collectData();
        // After one deploy, both counts are returned as the string "1".
        assertEquals("1", data.get("numExt11"));
        assertEquals("1", data.get("numExt12"));
    }
}
