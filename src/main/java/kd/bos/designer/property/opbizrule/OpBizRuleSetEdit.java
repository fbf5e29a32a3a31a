/*
 * Backs the form that edits an operation business-rule set. The user picks a rule type and an
 * object type, checks that entity's operations in a tree, and the checked operations are mirrored
 * in a selected-items list and written to entry rows on save. Two page-cache entries carry state
 * between events: the serialized operation tree under "rootnode" and the JSON list of checked
 * operation keys under "selectedops". Binding builds the combo, then the tree, then restores
 * checks from entry rows. Tree checks and list removals keep the cache current, and save turns
 * that cache back into entry rows.
 */
package kd.bos.designer.property.opbizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;

/**
 * Listens to its own tree and selected list, so a check in one control or a removal in the other
 * can be reflected in the other control and in the cache.
 */
public class OpBizRuleSetEdit extends AbstractBillPlugIn implements F7SelectedListRemoveListener, TreeNodeCheckListener {

	private static final String KEY_ENTRYENTITY = "entryentity";
	
	private static final String KEY_OPBIZRULE = "opbizrule";
	private static final String KEY_OBJECTTYPE = "objecttype";
	
	private static final String KEY_OPERATIONKEY = "operationkey";
	
	private static final String KEY_TREEVIEW = "optree";
	
	private static final String KEY_SELECTEDLIST = "selectedoperations";
	
	private static final String CACHE_ROOTNODE = "rootnode";
	
	/**
	 * Cached list holds operation keys only, never the root id "0"; syncEntryRows reads it as the
	 * authoritative selection at save time.
	 */
	private static final String CACHE_SELECTEDOPS = "selectedops";
	
	/**
	 * Working copy of the tree; when null, getCacheRootNode restores it from the page cache.
	 */
	private TreeNode rootNode = null;
	private String rootNodeName = ResManager.loadKDString("启用服务的操作", "OpBizRuleSetEdit_0", "bos-designer-plugin", new Object[0]);
	
	@Override
	public void registerListener(EventObject e) {
		F7SelectedList f7SelectedList = this.getView().getControl(KEY_SELECTEDLIST);
		// Both the single-remove and the remove-all events are handled by RemoveClick.
		f7SelectedList.addF7SelectedListRemoveListener(this);
		f7SelectedList.addF7SelectedListRemoveAllListener(this);
		
		TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
		treeView.addTreeNodeCheckListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// A non-blank "ruletype" parameter presets the rule type on new data; lockRuleType later
		// disables the field for the same parameter.
		String ruleType = (String) this.getView().getFormShowParameter().getCustomParam("ruletype");
		if (StringUtils.isNotBlank(ruleType)) {
			this.getModel().setValue(KEY_OPBIZRULE, ruleType);
		}
		
	}

	@Override
	public void afterBindData(EventObject e) {
		this.initOpBizRules();
		// The tree must be built and cached before syncSelectedOpsList, which looks up entry-row
		// keys in the cached root.
		this.initOpTree(true);
		this.syncSelectedOpsList();
		
		this.lockRuleType();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		AbstractOperate operate = (AbstractOperate) e.getSource();
		if (StringUtils.equals("save", operate.getOperateKey())) {
			// Entry rows are rebuilt from the cached selection before save runs, so the saved data
			// matches what is checked in the tree.
			this.syncEntryRows();
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		AbstractOperate operate = (AbstractOperate) e.getSource();
		if (StringUtils.equals("save", operate.getOperateKey())) {
			// The service cache is cleared only when at least one record saved successfully.
			if (e.getOperationResult() != null && e.getOperationResult().getSuccessPkIds() != null
					&& !e.getOperationResult().getSuccessPkIds().isEmpty()) {
				OpBizRuleSetServiceHelper.clearCache();
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (StringUtils.equals(e.getProperty().getName(), KEY_OBJECTTYPE)) {
			// The tree is replaced rather than added, then checks are restored from entry rows;
			// keys the new entity lacks are not found and drop out of the selection.
			this.initOpTree(false);
			this.syncSelectedOpsList();
		}
	}
	
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
		this.selectTreeNode(e.getChecked());
	}
	
	@Override
	public void RemoveClick(F7SelectedListRemoveEvent e) {
		TreeView tree = this.getView().getControl(KEY_TREEVIEW);
		
		// A non-null parameter is the id of the single removed item, which equals an operation key
		// and a tree node id.
		if (e.getParam() != null) {//单个删除
			tree.uncheckNode(e.getParam().toString());
		} else {//全部删除
			tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
		}
		
		List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
		// The root is checked along with its children in the tree, but it is not an operation, so
		// its id is dropped before caching.
		checkedNodeIds.remove("0"); // 删除根节点
		this.getPageCache().put(CACHE_SELECTEDOPS, SerializationUtils.toJsonString(checkedNodeIds));
	}
	
	/**
	 * 
	 * @Description 设置操作业务规则控件值
	 */
	private void initOpBizRules() {
		List<ComboItem> items = new ArrayList<ComboItem>(10);
		OpBizRuleTypes opBizRuleTypes = OpBizRuleTypeLoader.load();
		List<OpBizRuleType> rules  = opBizRuleTypes.getRuleTypes();
		for (OpBizRuleType rule : rules) {
			ComboItem item = new ComboItem(rule.getName(), rule.getId());
			items.add(item);
		}
		ComboEdit edit = this.getView().getControl(KEY_OPBIZRULE);
		edit.setComboItems(items);
		
	}
	
	/**
	 * 
	 * @Description 锁定规则类型不可修更改
	 */
	private void lockRuleType() {
		String ruleType = (String) this.getView().getFormShowParameter().getCustomParam("ruletype");
		if (StringUtils.isNotBlank(ruleType)) {
			this.getView().setEnable(false, new String [] {KEY_OPBIZRULE});
		}
	}
	
	/**
	 * 
	 * @Description 初始化树形控件
	 */
	private void initOpTree(boolean isInit) {
		TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
		
		// The root always has id "0", and every operation node names "0" as its parent.
		TreeNode root = new TreeNode("", "0", rootNodeName);
		root.setExpend(true);
		root.setIsOpened(true);
		
		DynamicObject objectType = (DynamicObject) this.getModel().getValue(KEY_OBJECTTYPE);
		if (objectType != null) {
			String entityNumber = (String) objectType.getPkValue();
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
			for (Map<String, Object> op : ops) {
				String opTypeId = (String) op.get("type");
				// Only entity operation types become nodes. The node id is the operation key, and
				// the text is the localized name followed by the key, e.g. name "Save", key "save"
				// gives "Save(save)"; without a name map the text is just the key.
				if (OperationTypeCache.isEntityOperation(opTypeId)) {
					String opKey = (String) op.get("key");
					Map<String, String> mapLocaleString = (Map<String, String>) op.get("name");
					String opName = opKey;
					if (mapLocaleString != null) {
						opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
					}
					TreeNode node = new TreeNode("0", opKey, opName);
					root.addChild(node);
				}
			}
		}
		// The first bind adds the root, and later rebuilds update the existing node in place.
		if (isInit) {
			treeView.addNode(root);
		} else {
			treeView.updateNode(root);
		}
		treeView.setMulti(true);
		rootNode = root;
		
		// 设置缓存树形数据
		String str = SerializationUtils.toJsonString(root);
		this.getPageCache().put(CACHE_ROOTNODE, str);
	}
	
	/**
	 * 
	 * @Description 根据字表数据值选中树节点，并同步值到F7控件
	 */
	private void syncSelectedOpsList() {
		DynamicObjectCollection entryrows = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
		TreeNode rootNode = this.getCacheRootNode();
		List<TreeNode> selectedOpNodes = new ArrayList<TreeNode>();
		List<String> selectedOpKeys = new ArrayList<String>();
		for (DynamicObject entryRow : entryrows) {
			String opKey = entryRow.getString(KEY_OPERATIONKEY);
			// Rows whose key has no node in the current tree are left out of both the list and the
			// cache, so the next save deletes them.
			TreeNode node = rootNode.getTreeNode(opKey, 3);
			if (node != null) {
				selectedOpNodes.add(node);
				selectedOpKeys.add(node.getId());
			}
		}
		
		// 清空已选控件原有的所有项
		F7SelectedList f7SelectedList = this.getControl(KEY_SELECTEDLIST);
		// The list is emptied first so that re-syncing after an object type change does not leave
		// old or duplicate items.
		f7SelectedList.removeAllItems();
		
		if (!selectedOpNodes.isEmpty()) {
			//选中树形节点
			TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
			treeView.checkNodes(selectedOpNodes);
			
			//选中已选控件项
			this.addSelectedOps(selectedOpNodes);
		}
		// An empty list is cached even when nothing matched, replacing any earlier selection.
		this.getPageCache().put(CACHE_SELECTEDOPS, SerializationUtils.toJsonString(selectedOpKeys));
	}
	
	/**
	 * 
	 * @Description 同步表单字段数据到实体数据项
	 */
	private void syncEntryRows() {
		DynamicObject headObj = this.getModel().getDataEntity(true);
		
		// 从缓存取已选择的操作
		List<String> selectedOps = this.getCacheChecks();
		
		DynamicObjectCollection entryRows = headObj.getDynamicObjectCollection(KEY_ENTRYENTITY);
		// Iterating backwards keeps indexes valid while removing. remove(opKey) is true only for
		// selected keys and consumes them, so kept rows retain their data and whatever stays in
		// selectedOps is new. Example: rows [a, b] with selection [b, c] removes a, keeps b, then
		// appends c, giving [b, c].
		for (int i=entryRows.size()-1; i>=0; i--) {
			String opKey = entryRows.get(i).getString(KEY_OPERATIONKEY);
			if (!selectedOps.remove(opKey)) {
				entryRows.remove(i);
			}
		}
		
		if (!selectedOps.isEmpty()) {
			EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY);
			for (String opKey : selectedOps) {
				DynamicObject entryRow = new DynamicObject(entryType);
				entryRow.set(KEY_OPERATIONKEY, opKey);
				entryRows.add(entryRow);
			}
		}
		
		// 设置排序号
		for (int i=0; i<entryRows.size(); i++) {
			entryRows.get(i).set("seq", i+1);
		}
	}
	
	/**
	 * 
	 * @Description 添加项到F7已选控件
	 */
	private void addSelectedOps(List<TreeNode> opNodes) {
		List<ValueTextItem> listValue = new ArrayList<ValueTextItem>(10);
		for (TreeNode node : opNodes) {
			listValue.add(new ValueTextItem(node.getId(), node.getText()));
		}
		
		F7SelectedList f7SelectedList = this.getControl(KEY_SELECTEDLIST);
		f7SelectedList.addItems(listValue);
	}
	
	/**
	 * 
	 * @Description 树节点选中与取消选中多选与单独选择两种处理逻辑
	 * @param select 树节点选中
	 */
	private void selectTreeNode(boolean select) {
		TreeNode root = this.getCacheRootNode();
		
		TreeView tree = this.getView().getControl(KEY_TREEVIEW);
		// The tree state already reflects the check or uncheck that raised the event.
		List<String> currChecks = tree.getTreeState().getCheckedNodeIds();//当前节点
		
		List<String> cacheChecks = getCacheChecks();
		
		List<String> selList = new ArrayList<String>();
		selList.addAll(currChecks);
		
		if (select) {
			// Newly checked ids are the current checks minus the cached ones. The branch runs when
			// nothing was cached, or when the subtraction removed at least one id.
			if (cacheChecks.isEmpty() || selList.removeAll(cacheChecks)) {
				List<TreeNode> addList = new ArrayList<TreeNode>();
				for (String id : selList) { // the newly checked ones
					TreeNode node = root.getTreeNode(id, 3);
					// Only leaf operation nodes become list items; the root "0" is excluded.
					if (node != null && node.getChildren() == null && !"0".equals(node.getId())) {
						addList.add(node);
					}
				}
				if (!addList.isEmpty()) {
					addSelectedOps(addList);
				}
			}
		} else {
			// Newly unchecked ids are the cached ones minus the current checks. The branch runs
			// when nothing is checked any more, or when the subtraction removed something.
			if (currChecks.isEmpty() || cacheChecks.removeAll(currChecks)) {
				for (int i=0; i<cacheChecks.size(); i++) {
					TreeNode node = root.getTreeNode(cacheChecks.get(i), 3);
					if (node != null && node.getChildren() != null) {
						cacheChecks.remove(i);
					}
				}
				
				F7SelectedList f7SelectedList = this.getControl(KEY_SELECTEDLIST);
				for (String value : cacheChecks) {
					f7SelectedList.removeItem(value);
				}
			}
		}
		
		// Whichever branch ran, the cache is rewritten from the tree's actual checked ids, minus
		// the root.
		List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
		if (!checkedNodeIds.isEmpty()) {
			checkedNodeIds.remove("0"); // 删除根节点
		}
		this.getPageCache().put(CACHE_SELECTEDOPS, SerializationUtils.toJsonString(checkedNodeIds));// 更新缓存已选择的操作
	}
	
	/**
	 * 
	 * @Description 从缓存获取树形数据
	 */
	private TreeNode getCacheRootNode() {
		// With no cached tree, an empty root is used, so lookups find no operation nodes.
		if (rootNode == null) {
			String str = this.getPageCache().get(CACHE_ROOTNODE);
			if (StringUtils.isBlank(str)) {
				rootNode = new TreeNode("", "0", rootNodeName);
			} else {
				rootNode = (TreeNode) SerializationUtils.fromJsonString(str, TreeNode.class);
			}
		}
		return rootNode;
	}
	
	/**
	 * 
	 * @Description 从缓存获取已选择的操作
	 */
	private List<String> getCacheChecks() {
		String str = this.getPageCache().get(CACHE_SELECTEDOPS);
		// Callers mutate the returned list, so each call deserializes a fresh list, or returns a
		// new empty one when nothing is cached.
		if (StringUtils.isBlank(str)) {
			return new ArrayList<String>();
		}
		return (List<String>) SerializationUtils.fromJsonString(str, List.class);
	}
	
	private void testSaveOpBizRuleSet() {
		DynamicObject obj = this.getModel().getDataEntity(true);
		
		String entityNumber = obj.getString("objecttype_id");
		String opBizRule = obj.getString("opbizrule");
		DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
		List<String> opKeys = new ArrayList<String>();
		for (DynamicObject row : rows) {
			String opKey = row.getString("operationkey");
			if (StringUtils.isNotBlank(opKey)) {
				opKeys.add(opKey);
			}
		}
		opKeys.add("delete");
		OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber, opBizRule, opKeys);
	}
}
