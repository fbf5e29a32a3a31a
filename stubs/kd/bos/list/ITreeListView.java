// Stand-in for the platform's tree list view: its tree control, tree model and node refresh.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    TreeView getTreeView();

    kd.bos.entity.datamodel.ITreeModel getTreeModel();

    void refreshTreeNode(String nodeId, boolean focus);
}
