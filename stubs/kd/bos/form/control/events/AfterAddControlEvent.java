// Stand-in for the platform's event of a control dropped into a designer: the parameters the client sent.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class AfterAddControlEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> params;

    public AfterAddControlEvent(Object source, Map<String, Object> params) {
        super(source);
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
