// Stand-in for the platform's client proxy: gives the grids' states and records what is sent to the client.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;

/**
 * Every call except getEntryState only adds an entry to the session's record, where the platform
 * sends it to the browser.
 */
public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public AbstractGrid.GridState getEntryState(String key) {
        return ((AbstractGrid) view.getControl(key)).getEntryState();
    }

    @Override
    public void appendRow(String key, List<Object> rowValues) {
        view.record("appendRow", "key", key, "values", rowValues);
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.record("setFieldProperty", "key", key, "property", property, "value", value);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.record("invokeControlMethod", "key", key, "method", methodName, "args", Arrays.asList(args));
    }

    @Override
    public void addAction(String action, Object args) {
        view.record("addAction", "action", action, "args", args);
    }

    @Override
    public void getClientLocalStorage(String key) {
        view.record("getClientLocalStorage", "key", key);
    }
}
