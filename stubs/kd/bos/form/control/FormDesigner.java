// Stand-in for the platform's form designer control: properties set on its items are recorded as sent to it.
package kd.bos.form.control;

import java.util.Map;

public class FormDesigner extends Control {
    public void setProperty(Map<String, Object> para) {
        view.record("setProperty", "key", key, "para", para);
    }
}
