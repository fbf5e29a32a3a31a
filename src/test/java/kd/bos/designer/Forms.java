package kd.bos.designer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.MemoryStore;
import kd.bos.mvc.form.FormView;

/** Opens forms through the form engine stand-in as the example does, and reads what was shown. */
public final class Forms {
    private Forms() {
    }

    /** Opens a form in a new session; params is JSON (single quotes allowed), parent may be null. */
    public static FormView open(String formId, String params, FormView parent) {
        // Only a top-level open resets the context, session and store; a child form shares its
        // parent's session and rows.
        if (parent == null) {
            RequestContext.set(new JSONObject());
            SessionManager.newSession();
            MemoryStore.reset();
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (params != null) {
            // Params are merged with putAll, so a key repeated in params replaces the one already
            // on the parameter.
            p.getCustomParams().putAll(JSON.parseObject(params));
        }
        return FormView.open(p, parent);
    }

    public static FormView open(String formId, String params) {
        return open(formId, params, null);
    }

    /** A sample script of example/scripts, after its context, store, metadata and SQL are loaded (its actions are not run). */
    public static JSONObject loadSample(String name) throws Exception {
        JSONObject script = JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                System.getProperty("basedir", "."), "example/scripts", name)), java.nio.charset.StandardCharsets.UTF_8));
        // The copy has its own map, so replacing its actions leaves the caller's script with all
        // of its actions.
        JSONObject setup = (JSONObject) script.clone();
        setup.put("actions", new com.alibaba.fastjson.JSONArray());
        example.Run.run(setup);
        return script;
    }

    /** What the views recorded with this action, in order. */
    public static List<Map<String, Object>> shown(String action) {
        // Keeps recording order; an action never recorded gives an empty list, not null.
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : SessionManager.getCurrent().getShown()) {
            if (action.equals(m.get("do"))) {
                found.add(m);
            }
        }
        return found;
    }

    /** The newest record of this action, or null. */
    public static Map<String, Object> last(String action) {
        List<Map<String, Object>> found = shown(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The values of the combo items last sent to a combo. */
    @SuppressWarnings("unchecked")
    public static List<Object> comboValues(String key) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> m : shown("setComboItems")) {
            // Keys compare ignoring case, and each matching record clears the list first, so only
            // the last one counts; no match gives an empty list.
            if (key.equalsIgnoreCase((String) m.get("key"))) {
                values.clear();
                for (Map<String, Object> item : (List<Map<String, Object>>) m.get("items")) {
                    values.add(item.get("value"));
                }
            }
        }
        return values;
    }
}
