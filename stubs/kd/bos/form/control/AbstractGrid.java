// Stand-in for the platform's grid control: its entry state gives the focused row (the model's current row of the entry) and the selected rows.
package kd.bos.form.control;

import java.util.Arrays;

public class AbstractGrid extends Control {
    protected int[] selectedRows = new int[0];

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key), selectedRows);
    }

    /** Selects these rows on the client and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectedRows = rows.clone();
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
        view.record("selectRows", "key", key, "rows", Arrays.toString(rows), "focus", focusRow);
    }

    public void selectRows(int row) {
        selectRows(new int[] { row }, row);
    }

    /** What the grid shows: the focused row and the selected rows. */
    public static class EntryState {
        private final int focusRow;
        private final int[] selectedRows;

        EntryState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
