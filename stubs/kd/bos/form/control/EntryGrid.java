// Stand-in for the platform's entry grid: a user's row click makes the row current and selected, and fires the row listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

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
}
