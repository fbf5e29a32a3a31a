package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the property editors that hand their value back to the designer through returnData():
 * the OK button calls it.
 */
public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never sees the OK button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject e) {
        // Other buttons only reach the base class; returnData runs for btnok alone.
        super.click(e);
        if (BTN_OK.equals(((Control) e.getSource()).getKey())) {
            this.returnData();
        }
    }

    /** Returns the edited value to the designer (returnDataToParent) and closes the editor. */
    protected abstract void returnData();
}
