// Stand-in for the platform's list box: its items are recorded, and a user's click on an item fires the listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        List<String> ids = new ArrayList<>();
        items.forEach(i -> ids.add(i.getId() + ":" + i.getText()));
        view.record("addItems", "key", key, "items", ids);
    }

    public void activeItem(String itemId) {
        view.record("activeItem", "key", key, "item", itemId);
    }

    /** A user's click on an item of the list box. */
    @Override
    public boolean fireItemClick(String itemKey) {
        listeners.forEach(l -> l.listboxClick(new ListboxEvent(this, itemKey)));
        return true;
    }
}
