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

    public String getLanguage() {
        return str("Language");
    }

    public void setLanguage(String language) {
        props.put("Language", language);
    }

    public Object getWidth() {
        return props.get("Width");
    }

    public Object getHeight() {
        return props.get("Height");
    }

    public String getBackColor() {
        return str("BackColor");
    }

    public Style getStyle() {
        Object style = props.get("Style");
        return style instanceof Style ? (Style) style : null;
    }

    public void setDirection(String direction) {
        props.put("Direction", direction);
    }

    public List<FormRule> getRules() {
        return list("Rules");
    }

    public void setListOpenLayoutBill(String layoutId) {
        props.put("ListOpenLayoutBill", layoutId);
    }
}
