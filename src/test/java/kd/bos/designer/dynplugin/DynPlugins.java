/*
 * Shared fixture for the dynamic plug-in tests. start puts the developer into the request context,
 * opens a fresh session, resets the in-memory store and loads each entity found in STORE; open
 * then shows a form in that session, either new or for an existing id, and the tests call start
 * before it.
 */
package kd.bos.designer.dynplugin;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** Records made for the dynamic plug-in tests: apps, forms with operations, definitions and bindings. */
final class DynPlugins {
    /**
     * Seed rows as single-quoted JSON: two apps, four forms of which only F1 carries operations,
     * three definitions (11 and 12 owned by "me", 13 by "other") and three bindings, 22 owned by
     * "other" and 23 without a form.
     */
    static final String STORE = "{'bos_devportal_bizapp':[{'id':'APP1','bizcloud':'C1'},{'id':'NOCODE','bizcloud':'2HGKCE94QELW'}],"
            + "'bos_formmeta':[{'id':'F1','number':'demo_bill','modeltype':'BillFormModel','isv':'me','bizappid':'APP1',"
            + "  'basedatafield':{'id':'F1','number':'demo_bill'},'operations':[{'key':'save','type':'save','name':{'zh_CN':'保存'}},"
            + "  {'key':'submit','type':'submit','name':{'zh_CN':'提交'}},{'key':'close','type':'close','name':{'zh_CN':'关闭'}}]},"
            + " {'id':'F2','number':'other_bill','modeltype':'BillFormModel','isv':'other','bizappid':'APP1'},"
            + " {'id':'F3','number':'nocode_bill','modeltype':'BillFormModel','isv':'me','bizappid':'NOCODE'},"
            + " {'id':'F4','number':'demo_dyn','modeltype':'DynamicFormModel','isv':'me','bizappid':'APP1'}],"
            + "'demo_bill':[{'id':1,'billno':'B1','amount':10}],"
            + "'bos_dynplugin':[{'id':11,'number':'kd/x/Foo.ts','name':'afterLoadData','role':'1','interfacetype':'2','client':'1',"
            + "  'eventmethod':'afterLoadData','isv':'me','codetype':'4'},"
            + " {'id':12,'number':'kd.x.OpBar','name':'beforeExecuteOperationTransaction','role':'2','interfacetype':'4','client':'',"
            + "  'eventmethod':'beforeExecuteOperationTransaction','isv':'me','codetype':'0'},"
            + " {'id':13,'number':'kd.y.Other','name':'afterBindData','role':'1','interfacetype':'1','client':'1',"
            + "  'eventmethod':'afterBindData','isv':'other','codetype':'0'}],"
            + "'bos_dynpluginbind':[{'id':21,'number':'b21','objecttype':{'id':'F1','number':'demo_bill'},'isv':'me','enable':'1'},"
            + " {'id':22,'number':'b22','objecttype':{'id':'F1','number':'demo_bill'},'isv':'other','enable':'1'},"
            + " {'id':23,'number':'b23','isv':'me','enable':'1'}]}";

    private DynPlugins() {
    }

    /** A new session as the current developer "me" (or none), with the records above. */
    static void start(String isv) {
        JSONObject context = new JSONObject();
        // Without a developer the context has no isv key, which the list tests rely on to allow
        // deleting any record.
        if (isv != null) {
            context.put("isv", isv);
        }
        RequestContext.set(context);
        SessionManager.newSession();
        // Reset returns the emptied store, so rows changed by an earlier test do not carry over.
        MemoryStore store = MemoryStore.reset();
        JSONObject rows = JSON.parseObject(STORE);
        for (String entity : rows.keySet()) {
            // Each entity's array is read as a list of row maps for load.
            store.load(entity, rows.getObject(entity, new TypeReference<List<Map<String, Object>>>() {
            }));
        }
    }

    /** Opens a form in the current session, as the platform does. */
    static FormView open(String formId, Object pkId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // Without a pkId the form opens as a new record.
        if (pkId != null) {
            p.setCustomParam("pkId", pkId);
        }
        return FormView.open(p, null);
    }
}
