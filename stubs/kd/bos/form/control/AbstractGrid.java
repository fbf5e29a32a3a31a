// Stand-in for the platform's grid control: its entry state gives the focused row (the model's current row of the entry).
package kd.bos.form.control;

public class AbstractGrid extends Control {

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key), getSelectRows());
    }

    /** The rows a user selected; none here. */
    public int[] getSelectRows() {
        return new int[0];
    }

    /** What the grid shows: the focused row. */
    public static class EntryState {
        private final int focusRow;
        private int[] selectedRows = new int[0];

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        EntryState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
