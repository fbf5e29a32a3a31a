// Stand-in for the platform's entry grid: a user's row click makes the row current and selected, and fires the row listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    /** The rows a user selected: the row last clicked. */
    @Override
    public int[] getSelectRows() {
        return selectRows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Listeners that give the options of the cells the grid packs for the client. */
    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** Packs the grid's cells for the client: the listeners give each row's options of its column controls, which are recorded. */
    public void packData(java.util.Collection<Control> controls) {
        for (int row = 0; !packageDataListeners.isEmpty() && row < view.getModel().getEntryRowCount(key); row++) {
            for (Control column : controls) {
                if (view.getModel().getEntryEntity(key).getDynamicObjectType().getProperty(column.getKey()) == null) {
                    continue;
                }
                PackageDataEvent e = new PackageDataEvent(column, row);
                packageDataListeners.forEach(l -> l.accept(e));
                if (e.getComboList() != null) {
                    view.record("packageData", "key", key, "column", column.getKey(), "row", row, "items", e.getComboList());
                }
            }
        }
    }

    public void setColumnProperty(String column, String property, Object value) {
        view.record("setColumnProperty", "key", key, "column", column, "property", property, "value", value);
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
