// Stand-in for the platform's form metadata cache: a form's plug-ins are those of its view definition, and its
// dynamic plug-ins those of the enabled bos_dynpluginbind rows bound to the form.
package kd.bos.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.Plugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class FormMetadataCache {
    /** The list forms of a form: its definition's "listForm" and "f7ListForm", else the platform's standard list forms. */
    public static FormConfig getListFormConfig(String formId) {
        FormConfig config = new FormConfig();
        JSONObject def = FormView.loadDefinition(formId);
        config.setListFormId(def != null && def.containsKey("listForm") ? def.getString("listForm") : "bos_list");
        config.setF7ListFormId(def != null && def.containsKey("f7ListForm") ? def.getString("f7ListForm") : "bos_listf7");
        return config;
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        JSONObject def = FormView.loadDefinition(formId);
        JSONArray names = def == null ? null : def.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            config.getPlugins().add(new Plugin(names.getString(i), false));
        }
        QFilter bound = new QFilter("objecttype.number", "=", formId).and(new QFilter("enable", "=", "1"));
        for (DynamicObject bind : MemoryStore.get().query("bos_dynpluginbind", new QFilter[] { bound })) {
            config.getPlugins().add(new Plugin(bind.getString("dynplugin.number"), true));
        }
        return config;
    }
}
