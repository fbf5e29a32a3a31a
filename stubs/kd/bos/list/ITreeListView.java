// Stand-in for the platform's tree list view: a list with a tree beside it.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    TreeView getTreeView();

    TreeModel getTreeModel();
}
