// Stand-in for the platform's entry grid: a user's row click makes the row current and selected, and fires the row listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    /** The rows a user selected: the row last clicked. */
    public int[] getSelectRows() {
        return selectRows;
    }

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** A user's click on a hyperlink cell of a row. */
    public void fireHyperLinkClick(String field, int row) {
        for (HyperLinkClickListener l : hyperListeners) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
        }
    }

    /** A user's click on a row; a double click fires the double-click listeners after the click. */
    public void fireRowClick(int row, boolean dbl) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        selectRows = new int[] { row };
        for (RowClickEventListener l : rowClickListeners) {
            l.entryRowClick(new RowClickEvent(this, row));
            if (dbl) {
                l.entryRowDoubleClick(new RowClickEvent(this, row));
            }
        }
    }
}
