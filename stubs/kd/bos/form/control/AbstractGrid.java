// Stand-in for the platform's grid: its rows' selection and focus (the first row until another), kept as a user clicks and as plug-ins select; they follow rows that move, rows that go leave them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final GridState state = new GridState(this);
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public GridState getEntryState() {
        return state;
    }

    public int[] getSelectRows() {
        return state.selectedRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] { row }, row);
    }

    public void selectRows(int row, boolean clearSelection) {
        selectRows(new int[] { row }, row);
    }

    /** Selects rows and focuses one, which becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        state.selectedRows = rows.clone();
        state.focusRow = focusRow;
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
        view.record("selectRows", "key", key, "rows", Arrays.toString(rows), "focus", focusRow);
    }

    /** A user's click on a row: it is focused and the only one selected. */
    void focus(int row) {
        state.selectedRows = new int[] { row };
        state.focusRow = row;
    }

    /** The rows of its entry went or moved: the selection and the focus follow their rows and leave the rows that went. */
    public void follow(List<DynamicObject> before, List<DynamicObject> after) {
        IntUnaryOperator to = r -> r >= 0 && r < before.size() ? after.indexOf(before.get(r)) : -1;
        state.selectedRows = Arrays.stream(state.selectedRows).map(to).filter(r -> r >= 0).toArray();
        state.focusRow = to.applyAsInt(state.focusRow);
    }

    /** The values of a row as the grid shows them, one per property of the row. */
    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : ctx.getDataEntity().getDynamicObjectType().getProperties()) {
            values.add(ctx.getDataEntity().get(p));
        }
        return values;
    }

    /** The state of the grid on the client: focused and selected rows. */
    public static class GridState {
        private final AbstractGrid grid;
        private int focusRow = -1;
        private int[] selectedRows = new int[0];
        private EntryViewType entryViewType = EntryViewType.GridView;

        GridState(AbstractGrid grid) {
            this.grid = grid;
        }

        /** The focused row: the first while the grid has rows and none other was focused. */
        public int getFocusRow() {
            return focusRow < 0 && grid.view.getModel().getEntryRowCount(grid.key) > 0 ? 0 : focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public EntryViewType getEntryViewType() {
            return entryViewType;
        }

        public void setEntryViewType(EntryViewType entryViewType) {
            this.entryViewType = entryViewType;
        }

        /** The client marks a row selected (and current). */
        public void selectRow(int row) {
            grid.view.getModel().setEntryCurrentRowIndex(grid.key, row);
            grid.focus(row);
        }
    }
}
