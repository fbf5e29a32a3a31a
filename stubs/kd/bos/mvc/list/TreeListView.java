// Stand-in for the platform's tree list view: a list with a tree beside it ("tree" in the view definition);
// the plug-ins build the tree, a selected node filters the listed rows, and New shows the bill form.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeModel treeModel = new TreeModel();
    private final TreeView treeView = new TreeView();
    private final List<QFilter> nodeFilters = new ArrayList<>();

    public TreeListView(FormShowParameter parameter, FormView parent, JSONObject definition) {
        super(parameter, parent, definition);
        treeView.setKey("treeview");
        treeView.setView(this);
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public TreeModel getTreeModel() {
        return treeModel;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> found = new ArrayList<>();
        getPlugins().stream().filter(p -> p instanceof StandardTreeListPlugin).forEach(p -> found.add((StandardTreeListPlugin) p));
        return found;
    }

    /** The plug-ins build the tree and its toolbar; the tree is shown. */
    public void initTree() {
        EventObject e = new EventObject(this);
        treePlugins().forEach(p -> p.initializeTree(e));
        treePlugins().forEach(p -> p.initTreeToolbar(e));
        record("tree", "root", treeModel.getRoot());
    }

    /** A user selects a node: it becomes current, and the list shows the rows that meet the plug-ins' filters for it. */
    public void treeNodeClick(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        treePlugins().forEach(p -> p.buildTreeListFilter(e));
        nodeFilters.clear();
        nodeFilters.addAll(e.getQFilters());
        refresh();
    }

    /** A user refreshes a node: the children the plug-ins give it are shown. */
    public void refreshNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        treePlugins().forEach(p -> p.refreshNode(e));
        record("refreshNode", "id", nodeId, "children", e.getChildNodes());
    }

    @Override
    protected List<QFilter> listFilters() {
        return nodeFilters;
    }

    /** New on a list shows its bill form in the ADDNEW status; other operations run as on any list. */
    @Override
    public OperationResult invokeOperation(String opKey) {
        if (!"new".equals(opKey)) {
            return super.invokeOperation(opKey);
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setStatus(OperationStatus.ADDNEW);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        treePlugins().forEach(pl -> pl.beforeShowBill(e));
        showForm(p);
        return null;
    }
}
