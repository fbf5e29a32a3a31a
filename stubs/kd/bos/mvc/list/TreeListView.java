// Stand-in for the platform's tree list view: a list ("list" in the view definition, with "tree") beside a
// tree that its tree list plug-ins build; the current node's filters join the list's filters, a refreshed
// node gets the children the plug-ins give it, and New (where the definition has no such operation) shows the bill form.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeView treeView = new TreeView();
    private final TreeModel treeModel = new TreeModel();
    private final boolean definesNew;
    private boolean treeBuilt;

    public TreeListView(FormShowParameter parameter, FormView parent, JSONObject definition) {
        super(parameter, parent, definition);
        treeView.setKey("treeview");
        treeView.setView(this);
        JSONObject ops = definition.getJSONObject("operations");
        definesNew = ops != null && ops.containsKey("new");
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> found = new ArrayList<>();
        getPlugins().stream().filter(p -> p instanceof StandardTreeListPlugin).forEach(p -> found.add((StandardTreeListPlugin) p));
        return found;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void refreshTreeNode(String nodeId, boolean focus) {
        record("refreshTreeNode", "node", nodeId, "focus", focus);
    }

    /** The plug-ins build the tree and its toolbar, once; the tree is shown. */
    public void initTree() {
        if (treeBuilt) {
            return;
        }
        treeBuilt = true;
        EventObject e = new EventObject(this);
        treePlugins().forEach(p -> p.initializeTree(e));
        treePlugins().forEach(p -> p.initTreeToolbar(e));
        record("tree", "root", treeModel.root);
    }

    /** The tree is built when the list first shows its rows (the plug-ins are ready then). */
    @Override
    public void refresh() {
        initTree();
        super.refresh();
    }

    /** The filters the plug-ins build for the current node. */
    @Override
    protected List<QFilter> moreFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (treeModel.currentNodeId != null) {
            BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, treeModel.currentNodeId);
            treePlugins().forEach(p -> p.buildTreeListFilter(e));
            filters.addAll(e.getQFilters());
        }
        return filters;
    }

    /** A user's click on a node of the tree: it becomes current and the list shows its rows. */
    public void treeNodeClick(String nodeId) {
        treeModel.currentNodeId = nodeId;
        record("treeNodeClick", "node", nodeId);
        TreeNode node = treeModel.root == null ? null : treeModel.root.getTreeNode(nodeId, 20);
        if (node != null) {
            treeView.focusNode(node);
        }
        refresh();
    }

    /** A node is refreshed: the plug-ins give its children, which are put below it and shown. */
    public void refreshNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        treePlugins().forEach(p -> p.refreshNode(e));
        TreeNode node = treeModel.root == null ? null : treeModel.root.getTreeNode(nodeId, 20);
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(e.getChildNodes()));
        }
        record("refreshNode", "id", nodeId, "children", e.getChildNodes());
    }

    /** New, where the definition names no such operation, shows the list's bill form in the ADDNEW status; other operations run as on any list. */
    @Override
    public OperationResult invokeOperation(String opKey) {
        if (!"new".equals(opKey) || definesNew) {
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

    private class TreeModel implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }

        @Override
        public void refreshNode(Object nodeId) {
            TreeListView.this.refreshNode(String.valueOf(nodeId));
        }
    }
}
