// Stand-in for the platform's list plug-in contract: the form events plus the list's filter event.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs e) {
    }
}
