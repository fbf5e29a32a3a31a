// Stand-in for the platform's list control: the list's selected rows, its paging state and a refresh.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final EntryState entryState = new EntryState();

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void refresh() {
        ((IListView) view).refresh();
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
