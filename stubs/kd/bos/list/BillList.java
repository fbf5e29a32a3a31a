// Stand-in for the platform's list control of a list form: the list's selected rows, refreshing it, and its row click listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }
}
