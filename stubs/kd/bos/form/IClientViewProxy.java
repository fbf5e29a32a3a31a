// Stand-in for the platform's client proxy of a view: grid states, and what is sent to the client (recorded).
package kd.bos.form;

import java.util.List;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    AbstractGrid.GridState getEntryState(String key);

    void appendRow(String key, List<Object> rowValues);

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String action, Object args);

    void getClientLocalStorage(String key);
}
