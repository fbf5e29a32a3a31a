// Stand-in for the platform's grid control: its entry state gives the focused row (the model's current row of the entry).
package kd.bos.form.control;

public class AbstractGrid extends Control {

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** What the grid shows: the focused row. */
    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
