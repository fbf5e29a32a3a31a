// Stand-in for the platform's tab control: a user's selection of a page fires the tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    @Override
    public void clearListeners() {
        super.clearListeners();
        tabSelectListeners.clear();
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows a tab page, as the plug-in asks. */
    public void activeTab(String tabKey) {
        view.record("activeTab", "key", key, "tab", tabKey);
    }

    /** A user selects a tab page. */
    public void fireTabSelected(String tabKey) {
        view.record("tabSelected", "key", key, "tab", tabKey);
        for (TabSelectListener l : tabSelectListeners) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
