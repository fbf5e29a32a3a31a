// Stand-in for the platform's grid control: its entry state gives the focused row (the model's current row of the entry).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    /** The rows a user or a plug-in selected. */
    protected int[] selectRows = new int[0];
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key), this);
    }

    public void selectRows(int row) {
        selectRows(new int[] { row }, row);
    }

    /** Selects rows and focuses one, which becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
        selectRows = rows.clone();
        view.record("selectRows", "key", key, "rows", rows, "focus", focusRow);
    }

    /** What the grid shows: the focused row. */
    public static class EntryState {
        private final int focusRow;
        private AbstractGrid grid;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        EntryState(int focusRow, AbstractGrid grid) {
            this(focusRow);
            this.grid = grid;
        }

        public int[] getSelectedRows() {
            return grid.selectRows.clone();
        }

        /** The client marks a row selected (and current). */
        public void selectRow(int row) {
            grid.view.getModel().setEntryCurrentRowIndex(grid.key, row);
            grid.selectRows = new int[] { row };
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
