// Stand-in for the platform's tab container: the page a plug-in activates is recorded.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String tabKey) {
        view.record("activeTab", "key", key, "tab", tabKey);
    }
}
