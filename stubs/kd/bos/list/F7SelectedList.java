// Stand-in for the platform's list of selected items: its items (value, text), and a user's remove clicks fire its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public void addItems(List<ValueTextItem> added) {
        items.addAll(added);
        view.record("addItems", "key", key, "items", com.alibaba.fastjson.JSON.toJSON(added));
    }

    public void removeItem(String value) {
        items.removeIf(i -> i.getValue().equals(value));
        view.record("removeItem", "key", key, "value", value);
    }

    public void removeAllItems() {
        items.clear();
        view.record("removeAllItems", "key", key);
    }

    public List<ValueTextItem> getItems() {
        return new ArrayList<>(items);
    }

    /** A user removes one item (its value), or all items (no value). */
    public void fireRemove(String value) {
        for (F7SelectedListRemoveListener l : value == null ? removeAllListeners : removeListeners) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }
}
