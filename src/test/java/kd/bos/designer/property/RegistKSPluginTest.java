/*
 * Runs the script picker through named scripts from EditorScripts. run plays a script, given by
 * name or as a JSON object with params and store, together with a list of actions. rows, shown and
 * returned read the resulting entry rows, the recorded calls of one kind, and the data sent back.
 * Tests that need a variant load a script, change its value, its scripttypefilter or its store,
 * and run it again. The returned list mixes plain plugins, which carry only a ClassName, with
 * script registrations, which carry an FPK and a Type.
 */
package kd.bos.designer.property;

import static kd.bos.designer.property.EditorScripts.returned;
import static kd.bos.designer.property.EditorScripts.rows;
import static kd.bos.designer.property.EditorScripts.run;
import static kd.bos.designer.property.EditorScripts.shown;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The script picker: listing, registering, the dev environment and script links, new scripts. */
public class RegistKSPluginTest {

    @Test
    public void selectKeepsPlainPluginsAndRegistersTheSelectedScripts() throws Exception {
        JSONObject r = run("registks", null);
        JSONArray rows = rows(r, "entryentity");
        assertEquals(2, rows.size());
        assertEquals("kd.base.base.tool.util", rows.getJSONObject(0).getString("scriptnumber"));
        // The script's row 1 is preselected.
        assertEquals("[1]", shown(r, "selectRows").getJSONObject(0).getString("rows"));
        // The plain plugin kd.x.P comes first, followed by the registration of script s1 with its
        // description and type 1.
        JSONArray back = (JSONArray) returned(r);
        assertEquals("kd.x.P", back.getJSONObject(0).getString("ClassName"));
        assertEquals("s1", back.getJSONObject(1).getString("FPK"));
        assertEquals("d", back.getJSONObject(1).getString("Description"));
        assertEquals(1, back.getJSONObject(1).getIntValue("Type"));
    }

    @Test
    public void nothingSelectedDropsEveryScriptRegistration() throws Exception {
        JSONObject script = EditorScripts.script("registks");
        // The value holds plain plugin kd.x.P and a type 1 registration of script s9.
        script.getJSONObject("params").put("value", "[{\"ClassName\":\"kd.x.P\"},{\"FPK\":\"s9\",\"Type\":1}]");
        JSONObject r = run(script, "[['click','ok']]");
        assertEquals(0, shown(r, "selectRows").size());
        // OK with no row selected keeps only the plain plugin and drops the s9 registration.
        assertEquals("[{\"ClassName\":\"kd.x.P\"}]", returned(r).toString());
    }

    @Test
    public void scriptTypeFilterListsOnlyItsTypesAndUtilities() throws Exception {
        JSONObject script = EditorScripts.script("registks");
        // With the operate filter, two rows are listed: the utility script first, then the
        // operation plugin.
        script.getJSONObject("params").put("scripttypefilter", "operate");
        JSONArray rows = rows(run(script, "[]"), "entryentity");
        assertEquals(2, rows.size());
        assertEquals("工具类脚本", rows.getJSONObject(0).getString("scripttype"));
        assertEquals("操作插件", rows.getJSONObject(1).getString("scripttype"));
        // The webapi filter leaves a single row.
        script.getJSONObject("params").put("scripttypefilter", "webapi");
        assertEquals(1, rows(run(script, "[]"), "entryentity").size());
    }

    @Test
    public void registeredScriptsComeOnTopInTheirOrderAndAreTheOnesRegistered() throws Exception {
        JSONObject script = EditorScripts.script("registks");
        // An empty filter; the two registrations, s1 and s2, come back in their given order.
        script.getJSONObject("params").put("scripttypefilter", "");
        script.getJSONObject("params").put("value", "[{\"FPK\":\"s1\",\"Type\":1,\"ClassName\":\"a.b.demo\"},{\"FPK\":\"s2\",\"Type\":1,\"ClassName\":\"a.b.op\"}]");
        JSONArray back = (JSONArray) returned(run(script, "[['click','ok']]"));
        assertEquals(2, back.size());
        assertEquals("a.b.demo", back.getJSONObject(0).getString("ClassName"));
        assertEquals("a.b.op", back.getJSONObject(1).getString("ClassName"));
    }

    @Test
    public void devEnvironmentAndScriptLinkOpenWithTheAppAndCloud() throws Exception {
        // registks-ts opens two forms: first the dev environment with cloud C1, then the script
        // link form with form P1 and service app SVC; the returned entry has Type 4.
        JSONObject r = run("registks-ts", null);
        JSONArray forms = shown(r, "showForm");
        assertEquals("bos_devp_kde", forms.getJSONObject(0).getString("formId"));
        assertEquals("C1", forms.getJSONObject(0).getJSONObject("params").getString("bizcloudid"));
        JSONObject ts = forms.getJSONObject(1);
        assertEquals("ide_register_ts_plugin", ts.getString("formId"));
        assertEquals("P1", ts.getJSONObject("params").getString("bizformid"));
        assertEquals("SVC", ts.getJSONObject("params").getString("ServiceAppId"));
        assertEquals(4, ((JSONArray) returned(r)).getJSONObject(0).getIntValue("Type"));
    }

    @Test
    public void kingScriptEntriesSavedWithoutAClassNameStayRegistered() throws Exception {
        JSONObject script = EditorScripts.script("registks-ts");
        // A Type 4 entry that has an FPK but no ClassName comes back as it was given.
        script.getJSONObject("params").put("value", "[{\"FPK\":\"s6\",\"Type\":4}]");
        JSONArray back = (JSONArray) returned(run(script, "[['click','ok']]"));
        assertEquals(1, back.size());
        assertEquals("s6", back.getJSONObject(0).getString("FPK"));
        assertEquals(4, back.getJSONObject(0).getIntValue("Type"));
    }

    @Test
    public void registeredClassesMoveToTheTopAndNewScriptsComeFirst() throws Exception {
        JSONObject script = EditorScripts.script("registks");
        script.getJSONObject("params").put("value", "[{\"ClassName\":\"a.b.demo\"}]");
        // The store row describes the new script s9 as type 1 in app A1, and the close callback
        // below reports it with class a.b.z.
        script.getJSONObject("store").getJSONArray("ide_pluginscript").add(JSONObject.parseObject(
                "{'id':'s9','txt_scriptname':'New','txt_scriptnumber':'new','cbox_script_type':'1','bizappid':'A1'}"));
        // Clicking tde opens the king-script registration form, and its close callback delivers
        // the new script.
        JSONObject r = run(script, "[['click','tde'],['closedCallBack','tde',{'ClassName':'a.b.z','Description':'n','BizAppId':'A1','FPK':'s9'}]]");
        assertEquals("ide_register_kingscript", shown(r, "showForm").getJSONObject(0).getString("formId"));
        JSONArray rows = rows(r, "entryentity");
        // The new script is row 0 and the registered a.b.demo is row 1; the last selection marks
        // row 0.
        assertEquals("a.b.z", rows.getJSONObject(0).getString("scriptnumber"));
        assertEquals("表单插件", rows.getJSONObject(0).getString("scripttype"));
        assertEquals("a.b.demo", rows.getJSONObject(1).getString("scriptnumber"));
        JSONArray selections = shown(r, "selectRows");
        assertEquals("[0]", selections.getJSONObject(selections.size() - 1).getString("rows"));
    }
}
