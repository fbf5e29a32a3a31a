// Stand-in for the platform's search box: a user's entered text fires its enter listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** A user types a text and presses enter. */
    public void fireSearch(String text) {
        for (SearchEnterListener l : enterListeners) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
