// Stand-in for the platform's root control of a form: its script plug-ins and form rules.
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.rule.FormRule;

public class FormAp extends ContainerAp<Object> {
    public List<Plugin> getPlugins() {
        return list("Plugins");
    }

    public List<Plugin> getJsPlugins() {
        return list("JsPlugins");
    }

    /** Makes sure the form has a list of script plug-ins to add to. */
    public void initializeJsPlugin() {
        getJsPlugins();
    }

    public List<FormRule> getRules() {
        return list("Rules");
    }

    public void setListOpenLayoutBill(String layoutId) {
        props.put("ListOpenLayoutBill", layoutId);
    }
}
