package kd.bos.designer;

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

/** Starts a session as the example does: a context (JSON) and stored rows (JSON, by entity). */
public final class Session {
    private Session() {
    }

    /**
     * Each top-level key of store is an entity name with its rows; the store is reset first, so
     * rows from an earlier test are gone.
     */
    public static void start(String context, String store) {
        RequestContext.set(JSON.parseObject(context));
        SessionManager.newSession();
        MemoryStore.reset();
        JSONObject rows = JSON.parseObject(store);
        for (String entity : rows.keySet()) {
            MemoryStore.get().load(entity, rows.getObject(entity, new TypeReference<List<Map<String, Object>>>() {
            }));
        }
    }

    /** Opens a form in the current session with its custom params (JSON, may be null). */
    public static FormView open(FormShowParameter p, String formId, String params, FormView parent) {
        // Never starts a new session, so the form sees the rows loaded by start.
        p.setFormId(formId);
        if (params != null) {
            p.getCustomParams().putAll(JSON.parseObject(params));
        }
        return FormView.open(p, parent);
    }

    /**
     * Opens as a top-level form with no parent.
     */
    public static FormView open(String formId, String params) {
        return open(new FormShowParameter(), formId, params, null);
    }
}
