// Stand-in for the platform's tree list plug-in base: the tree events of a list with a tree beside it,
// and the tree model and tree list view they act on.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    /** Builds the tree when the list opens. */
    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** The filters the current node adds to the list. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The children of a node, asked for when it is refreshed. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    public void listRowDoubleClick(ListRowClickEvent e) {
    }

    /** Before New on the list shows the bill form. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
