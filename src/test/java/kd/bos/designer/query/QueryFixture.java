package kd.bos.designer.query;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.Run;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** Runs a script over the query fixture (apps, entities, query Q1) as the example does. */
final class QueryFixture {
    private QueryFixture() {
    }

    /** The fixture with the script's keys put over it (JSON, single quotes allowed); the results. */
    @SuppressWarnings("unchecked")
    static List<Object> run(String script) throws Exception {
        // The "\A" delimiter makes next() return the whole resource as one token.
        try (InputStream in = QueryFixture.class.getResourceAsStream("/query/fixture.json");
                Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            JSONObject s = JSON.parseObject(sc.next(), Feature.OrderedField);
            // putAll replaces top-level keys whole, so a script's "store" or "actions" replaces
            // the fixture's rather than merging with it.
            s.putAll(JSON.parseObject(script, Feature.OrderedField));
            Map<String, Object> out = Run.run(s);
            return (List<Object>) out.get("results");
        }
    }

    static FormView active() {
        return SessionManager.getCurrent().getActiveView();
    }
}
