package kd.bos.designer.property;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.Run;

/** Runs the property editor scripts (test resources editor-scripts/) from the start, as the example does. */
final class EditorScripts {
    private EditorScripts() {
    }

    static JSONObject script(String name) {
        try (InputStream in = EditorScripts.class.getResourceAsStream("/editor-scripts/" + name + ".json");
                Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The "\A" delimiter reads the whole file as one token. OrderedField keeps keys in
            // file order.
            return JSON.parseObject(s.useDelimiter("\\A").next(), Feature.OrderedField);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a script, with other actions when given (JSON, single quotes allowed). */
    static JSONObject run(JSONObject script, String actions) throws Exception {
        if (actions != null) {
            // The given script is changed in place, and the new actions replace any it held.
            script.put("actions", JSON.parseArray(actions));
        }
        // Serialized and parsed back, so callers get plain JSON objects whatever types the run
        // returns.
        return JSON.parseObject(JSON.toJSONString(Run.run(script)));
    }

    static JSONObject run(String name, String actions) throws Exception {
        return run(script(name), actions);
    }

    /** The records of one action, in order. */
    static JSONArray shown(JSONObject result, String action) {
        JSONArray found = new JSONArray();
        for (Object o : result.getJSONArray("shown")) {
            // Records are matched on their "do" key and keep the run's order.
            if (action.equals(((JSONObject) o).getString("do"))) {
                found.add(o);
            }
        }
        return found;
    }

    /** The data the editor returned to the designer, or null. */
    static Object returned(JSONObject result) {
        JSONArray r = shown(result, "returnDataToParent");
        // When an editor returned more than once, the last return counts.
        return r.isEmpty() ? null : r.getJSONObject(r.size() - 1).get("data");
    }

    static JSONArray rows(JSONObject result, String entry) {
        return result.getJSONObject("model").getJSONArray(entry);
    }
}
