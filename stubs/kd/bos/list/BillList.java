// Stand-in for the platform's list control: the list's selected rows, its paging state, a refresh, and its row click listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {
    private final EntryState entryState = new EntryState();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The paging state of the list. */
    public static class EntryState {
        private int currentPageIndex;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }
}
