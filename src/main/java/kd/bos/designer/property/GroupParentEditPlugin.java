/*
 * Shows a tree dialog for picking a parent group and returns the choice to the form that opened
 * it. On new data, it either builds the tree from the group table named in the groupTableName
 * custom parameter, or shows a single root node with id "0" when the parent view's parentid is
 * blank or "0". Clicking OK or double-clicking a node returns the focused node id as fparentid,
 * together with the table name, and then closes the dialog.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.query.BasedataGroupManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GroupParentEditPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener {
	private static final String TREE_VIEW_AP = "treeviewap";
	private static final String GROUP_TABLE_NAME = "groupTableName";
	
	@Override
	public void initialize() {
		// Both buttons go to click(), which tells them apart by key without regard to case.
		addClickListeners("btncancel","btnok");
		TreeView tree = this.getView().getControl(TREE_VIEW_AP);
		tree.addTreeNodeClickListener(this);
	}
	
	@Override
	public void click(EventObject event) {
		Control c = (Control)event.getSource();
		if("btnok".equalsIgnoreCase(c.getKey())){
			saveData();
			
		}else if("btncancel".equalsIgnoreCase(c.getKey())){
			getView().close();
		}
	}
	
	private void saveData() {
		TreeView treeView = this.getView().getControl(TREE_VIEW_AP);
		// The focused node is what gets returned, not any checked nodes.
		String nodeList = treeView.getTreeState().getFocusNodeId();
		Map<String, Object> para = new HashMap<>();
		para.put("fparentid",nodeList);
		para.put("groupTableName", (String)this.getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME));
		// The data is returned to the parent before the dialog closes.
		this.getView().returnDataToParent(para);
		this.getView().close();
	}
	
	@Override
	public void afterCreateNewData(EventObject event) {
		
		String fid = null;
		IDataModel model  = this.getView().getParentView().getModel();
		if(StringUtils.isNotBlank(model.getValue("parentid"))){
			// parentid holds a DynamicObject, and its first property is used as the id of the node
			// to hide.
			fid = ((DynamicObject)model.getValue("parentid")).get(0).toString();
		}
		String tableName = (String)this.getView().getFormShowParameter().getCustomParams().get(GROUP_TABLE_NAME);
		// A blank table name shows an error and leaves the tree empty.
		if(StringUtils.isBlank(tableName)){
			this.getView().showErrorNotification(ResManager.loadKDString("分组表名不能为空。", "GroupParentEditPlugin_0", "bos-designer-plugin", new Object[0]));
			return;
		}
		
		if(StringUtils.isNotBlank(fid) && !StringUtils.equals(fid, "0")){
			List<Map<String,Object>> formList =  BasedataGroupManager.getTableData(tableName);
			TreeNode root = BasedataGroupManager.getTreeNode(formList);
			root = BasedataGroupManager.getTreeNode(formList);
			TreeView tree = this.getView().getControl(TREE_VIEW_AP);
			tree.addNode(root);
			// The node whose id equals the current parentid is removed after the tree is added, so
			// that node is not offered for selection.
			tree.deleteNode(fid);
			root.setIsOpened(true);
			// The raw table rows are stored in the page cache as JSON under the key formList.
			this.getPageCache().put("formList", SerializationUtils.toJsonString(formList));
		}else{
			// With no current parent, only an "all" root with id "0" is shown, so OK returns "0".
			TreeNode root = new TreeNode();
			root.setText(ResManager.loadKDString("全部", "GroupParentEditPlugin_1", "bos-designer-plugin", new Object[0]));
			root.setId("0");
			TreeView tree = this.getView().getControl(TREE_VIEW_AP);
			tree.addNode(root);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		// A double-click acts like OK, returning the node and closing the dialog.
		saveData();
	}

}
