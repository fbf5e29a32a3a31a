// Stand-in for the platform's tab container: a user's selection of a tab fires the tab listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** A user selects the tab with this key. */
    public void fireTabSelected(String tabKey) {
        for (TabSelectListener l : listeners) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
