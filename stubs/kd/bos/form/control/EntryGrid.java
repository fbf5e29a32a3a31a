// Stand-in for the platform's entry grid: a user's row or cell click makes the row current (a row click also selects it) and fires the row or cell listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A user's click on a cell: the row becomes current and the cell listeners are told. */
    public void fireCellClick(String fieldKey, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (CellClickListener l : cellClickListeners) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    public void focusCell(int row, String fieldKey) {
        view.record("focusCell", "key", key, "row", row, "field", fieldKey);
    }

    /** A user's click on a row; a double click fires the double-click listeners after the click. */
    public void fireRowClick(int row, boolean dbl) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        focus(row);
        for (RowClickEventListener l : rowClickListeners) {
            l.entryRowClick(new RowClickEvent(this, row));
            if (dbl) {
                l.entryRowDoubleClick(new RowClickEvent(this, row));
            }
        }
    }
}
