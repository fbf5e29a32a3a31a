// Stand-in for the platform's entry grid: a user's row or cell click makes the row current and selects it, and fires the row or cell listeners;
// a click on a hyperlink cell fires the hyperlink listeners; packing the rows for the client tells each cell of a column to the package data listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A user's click on a cell: the row becomes current, focused and selected, and the cell listeners are told. */
    public void fireCellClick(String fieldKey, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        focus(row);
        for (CellClickListener l : cellClickListeners) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    public void focusCell(int row, String fieldKey) {
        view.record("focusCell", "key", key, "row", row, "field", fieldKey);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Locks (or unlocks) these rows against editing on the client. */
    public void setRowLock(Boolean lock, int[] rows) {
        view.record("setRowLock", "key", key, "lock", lock, "rows", Arrays.toString(rows));
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.record("setColumnProperty", "key", key, "field", fieldKey, "property", property, "value", value);
    }

    /** Packs the rows for the client: each cell of a column with a control is told to the listeners; combo options given are recorded. */
    public void packageData() {
        for (int row = 0; !packageDataListeners.isEmpty() && row < view.getModel().getEntryRowCount(key); row++) {
            for (IDataEntityProperty p : view.getModel().getEntryEntity(key).getDynamicObjectType().getProperties()) {
                Control column = view.getControl(p.getName());
                PackageDataEvent e = column == null ? null : new PackageDataEvent(column, row);
                packageDataListeners.stream().filter(l -> e != null).forEach(l -> l.packageData(e));
                if (e != null && e.getComboList() != null) {
                    view.record("setComboList", "key", column.getKey(), "row", row, "items", e.getComboList());
                }
            }
        }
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

    /** A user's click on the hyperlink of a field in a row. */
    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : hyperLinkListeners) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
