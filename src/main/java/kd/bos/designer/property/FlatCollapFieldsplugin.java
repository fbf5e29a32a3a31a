/*
 * Lets a designer user choose which fields of an entry container go into a flat collapsible
 * panel's fold summary. On new data it reads the caller's "context" lists and finds the fields
 * under the selected panel's parent container. It shows those fields as a tree and pre-fills the
 * entry grid with the fields chosen before. The tree is serialized to the page cache so a later
 * node click can read it back. Clicking a leaf replaces the grid with that one field, and
 * confirming returns up to seven rows to the parent with a semicolon-joined alias.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 拍平型已选字段设置 页面插件
 */
public class FlatCollapFieldsplugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener {
	
	/*fields*/
	private static final String ENTRY_KEY="entryentity";
	/*treeview*/
	private static final String TREE_KEY="treeview";
	/*确定*/
	private static final String BTNOK="btnok";
	/*value*/
	private static final String VALUE = "value";
	/*父id*/
	private static final String PARENT_ID = "ParentId";
	/*实体类型*/
	private static final String TYPE = "_Type_";
	/*bos-designer-plugin*/
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/*单据体字段树*/
	private static final String FIELD_TREE="fieldTree";
	/**
	 * Fields gathered by getChildControl under the parent container, in the order of the context
	 * item list; this class only appends to it and never clears it.
	 */
	private List<Map<String, Object>> allFields = new ArrayList<>();
	/**
	 * Direct children of the parent container that pass the type filter in getCurrentFlexFields;
	 * getParentEntryFields returns this list.
	 */
	private List<Map<String, Object>> childFields = new ArrayList<>();
	/**
	 * Maps item Id to its _Type_ value, taken from the third context list; an Id missing here
	 * makes isSupportedType return false.
	 */
	private Map<String, String> allEntityType = new HashMap<>();
	/**
	 * ParentId of the selected panel, set by getParentEntryFields; if the panel Id is not found it
	 * stays null, getChildControl returns at once and no tree is built.
	 */
	private String parentSelectEntryKeyId = null;
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// The node id is cast to String; selectTreeNode works from the cached tree rather than the
		// event.
		String nodeId = (String) evt.getNodeId();
		selectTreeNode(nodeId);
	}

    
    /**
     * Registers both buttons plus the row and node listeners, so click, entryRowDoubleClick and
     * treeNodeClick of this plugin receive events.
     */
    @Override
    public void initialize(){
        //注册按钮事件
        addClickListeners(new String[]{BTNOK,"reset"});
        // 可编辑的表格控件
        final EntryGrid entity = (EntryGrid) getControl(ENTRY_KEY);
        // 注册点击事件
        entity.addRowClickListener(this);
        TreeView tree = (TreeView) getView().getControl(TREE_KEY);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e){
        // context is read as three lists: index 0 all items, index 1 the selection whose first
        // entry is the panel, index 2 entity items with Id and _Type_; without context the form
        // stays empty. A blank value leaves an empty list of prior choices.
        List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        List<Map<String, Object>> value = new ArrayList<>();
        if(!StringUtils.isBlank(this.getView().getFormShowParameter().getCustomParams().get(VALUE))){
            value = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        }
        if(contextList != null){
            List<Map<String, Object>> selItem = contextList.get(1);
            List<Map<String, Object>> allItems = contextList.get(0);
            List<Map<String, Object>> entityItem = contextList.get(2);
            // The type index must exist before getParentEntryFields runs, because isSupportedType
            // reads it.
            buildEntityTypeIndex(entityItem);
            Map<String, Object> selectMap = selItem.get(0);
            String currentPanelId = selectMap.get("Id").toString();
            List<Map<String, Object>> entryFieldItems = getParentEntryFields(currentPanelId, allItems);
            // LinkedHashMap keeps candidate order, so the walk and the tree list fields in the
            // order they appear in the item list.
            Map<String, Object> map = new LinkedHashMap<>(16);
            for(Map<String, Object> item : entryFieldItems){
                map.put((String) item.get("Id"), item);
            }
            // Empties the caller's selection list in place.
            selItem.clear();
            //查询单据体下面的所有字段
            getChildControl(map, this.parentSelectEntryKeyId);
            //将选中的对比，保留顺序下来
            addItem(allFields, value);
            // addItem has just swapped each prior choice for its full field map, matched by Id;
            // the tree is built only when at least one field was found.
            if(allFields != null && !allFields.isEmpty()){
            	buildTree(allFields, value);
            }
        }

  }

    /**
     * Finds the item whose Id equals the panel id, records its ParentId, and collects the items
     * that share that parent. Example: a panel with ParentId E yields every accepted item whose
     * ParentId is E.
     */
    private List<Map<String, Object>> getParentEntryFields(final String currentPanelId, final List<Map<String, Object>> items) {
        for(Map<String, Object> item : items){
            if(item.get("Id") != null && item.get("Id").toString().equals(currentPanelId)){
                this.parentSelectEntryKeyId = item.get(PARENT_ID).toString();
                getCurrentFlexFields(this.parentSelectEntryKeyId, items);
                return this.childFields;
            }
        }
        return this.childFields;
    }

    private void buildEntityTypeIndex(final List<Map<String, Object>> list) {
        list.forEach(e -> this.allEntityType.put(e.get("Id").toString(), e.get(TYPE).toString()));
    }

    /**
     * Called with the container id; keeps its children whose type is not FlatFieldAp and whose
     * indexed entity type is present and not FlexField, compared case-insensitively.
     */
    private List<Map<String, Object>> getCurrentFlexFields(final String currentPanelId, final List<Map<String, Object>> items) {
        for(Map<String, Object> item : items){
            // 找到父id为当前容器的元素
            if(item.get(PARENT_ID) != null && item.get(PARENT_ID).toString().equals(currentPanelId)) {
                if(!item.get(TYPE).equals("FlatFieldAp") && isSupportedType(item.get("Id").toString())) {
                    this.childFields.add(item);
                }
            }
        }
        return this.childFields;
    }

    private boolean isSupportedType(String id) {
        return this.allEntityType.containsKey(id) && !this.allEntityType.get(id).equalsIgnoreCase("FlexField");

    }

    /**
     * Depth-first walk: each candidate whose ParentId equals selId is added to allFields when its
     * type contains FieldAp, then the walk recurses with its Id. A picture field is skipped along
     * with anything under it, because continue bypasses the recursion.
     */
    private void getChildControl(final Map<String, Object> map, final String selId) {
        if(selId == null){
            return;
        }
        for(Map.Entry<String, Object> entry : map.entrySet()){
            String key = entry.getKey();
            Map<String, Object> itemMap = (Map<String, Object>) entry.getValue();
            if(selId.equals(itemMap.get(PARENT_ID))){
                if(itemMap.get(TYPE).toString().contains("FieldAp")){
                    if(itemMap.get("Key").toString().contains("picturefield")){
                        continue;
                    }
                    this.allFields.add(itemMap);
                }
                getChildControl(map, key);
            }
        }
    }
  
    /**
     * Replaces the first value entry with the same Id by the field map itself; entries with no
     * match stay as passed in.
     */
    private void getItemById(final List<Map<String, Object>> value, final Map<String, Object> field) {
  	  for(int i = 0; i < value.size() ; i++){
  	    Map<String, Object> map = value.get(i);
  	    if(((String) map.get("Id")).equals(field.get("Id"))){
  	       value.set(i, field);
  	       return;
  	    }
  	  }
    }

    private List<Map<String, Object>> addItem(final List<Map<String, Object>> fields, final List<Map<String, Object>> value) {
        for(Map<String, Object> map : fields){
            getItemById(value, map);
        }
        return value;
    }
  
    /*
     * 按钮的点击事件
     */
    @Override
    public void click(final EventObject e) {
        // 获得控件标识
        String key = ((Control) e.getSource()).getKey();
        // reset deletes every grid row; the tree's checked nodes are not touched here.
        if("reset".equalsIgnoreCase(key)){
            final IDataModel model = getModel();
            model.deleteEntryData(ENTRY_KEY);
        }else if(BTNOK.equalsIgnoreCase(key)){
            returnData(key);
        }
    }
  
    /**
     * itemId, metaType and propertyName are echoed from the show parameters. Only the btnok key
     * fills the list; any other key returns an empty list and an empty alias.
     */
    protected void returnData(final String key) {
        Map<String,Object> para = new HashMap<>();
        para.put("itemId",this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType",this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName",this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
  
        List<Map<String, Object>> list = new ArrayList<>();
        String alias = "";
        if(BTNOK.equalsIgnoreCase(key)){
            //判断折叠字段的长度不能超过七个字段
            if(getModel().getEntryRowCount(ENTRY_KEY) > 7){
                // With more than seven rows the tip shows for 3000 ms and the form stays open with
                // nothing returned.
                getView().showTipNotification(ResManager.loadKDString("“折叠摘要”的字段数不能超过7个。", "FlatCollapFieldsplugin_0", BOS_DESIGNER_PLUGIN, new Object[0]), 3000);
                return;
            }
            for (int i = 0; i < getModel().getEntryRowCount(ENTRY_KEY); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("Id", getModel().getValue("id",i));
                map.put("Seq",i);
                String name = getModel().getValue("name",i).toString();
                // Names are joined with ";" and no trailing separator: rows A, B, C give "A;B;C".
                // Seq is the zero-based row index, so grid order becomes summary order.
                alias = alias + (i+1 == getModel().getEntryRowCount(ENTRY_KEY) ? name : name + ";");
                map.put(TYPE,"FieldId");
                map.put("Name",name);
                map.put("Key",getModel().getValue("key",i));
                list.add(map);
            }
        }
        para.put(VALUE,list);
        para.put("alias",alias);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Double-clicking any row confirms the whole grid, the same as btnok.
     */
    @Override
    public void entryRowDoubleClick(final RowClickEvent event) {
        returnData(BTNOK);
    }
  
    /**
     * Builds root, then the head node, then one leaf per field; the leaf id is the field Id, its
     * data is the field Key and its text is the Name.
     */
    private void buildTree(final List<Map<String, Object>> allField, final List<Map<String, Object>> value) {
        TreeNode root = new TreeNode();
        root.setParentid("");
        String rootId = "_rootNode_";
        root.setId(rootId);
        root.setText(ResManager.loadKDString("折叠面板", "FlatCollapFieldsplugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        String headId = "_headNode_";
        TreeNode headNode = new TreeNode();
        headNode.setParentid(rootId);
        headNode.setId(headId);
        headNode.setText(ResManager.loadKDString("单据体", "FlatCollapFieldsplugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        headNode.setIsOpened(true);
        for (Map<String, Object> item : allField) {
            TreeNode fieldNode = new TreeNode();
            fieldNode.setParentid(headId);
            fieldNode.setId((String) item.get("Id"));
            fieldNode.setData(item.get("Key"));
            fieldNode.setText((String) item.get("Name"));
            headNode.addChild(fieldNode);
        }
        // The head is attached only when it has at least one field leaf.
        if(headNode.getChildren() != null && !headNode.getChildren().isEmpty()) {
        	root.addChild(headNode);
        }
        TreeView tree = (TreeView) getView().getControl(TREE_KEY);
        tree.addNode(root);
        root.setIsOpened(true);
        setCheckNodeAndEntry(value, root);
        // The cached tree is what selectTreeNode deserializes on every node click.
        getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }

    /**
     * For each prior choice found in the tree by Id (search depth 16), adds a grid row with its
     * name, key and id and checks its node; choices not found are dropped. The first checked node
     * gets focus.
     */
    private void setCheckNodeAndEntry(final List<Map<String, Object>> value, final TreeNode root) {
        List<TreeNode> checkNodes = new ArrayList<TreeNode>(10);
        IDataModel model = getModel();
        for (Map<String, Object> item : value) {
            TreeNode node = root.getTreeNode((String) item.get("Id"), 16);
            if(node == null) {
            	continue;
            }
            int row = model.createNewEntryRow(ENTRY_KEY);
            checkNodes.add(node);
            model.setValue("name", node.getText(), row);
            model.setValue("key", node.getData(), row);
            model.setValue("id", node.getId(), row);
        }
        TreeView tree = (TreeView) getView().getControl(TREE_KEY);
        tree.checkNodes(checkNodes);
        focusNode(checkNodes, tree);
    }

    private void focusNode(final List<TreeNode> checkNodes, final TreeView tree) {
        if (!checkNodes.isEmpty()) {
            tree.focusNode(checkNodes.get(0));
        }
    }
  
  /**
   * Rebuilds the tree from the page cache. Clicking root or head empties the grid; clicking a node
   * with no children replaces the whole grid with that single field. An unknown node id leaves the
   * grid unchanged.
   */
  private void selectTreeNode(final String nodeId) {
      IDataModel model = getModel();
      TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
      if ("_headNode_".equals(nodeId) || "_rootNode_".equals(nodeId)) {
          model.deleteEntryData(ENTRY_KEY);
      } else {
          TreeNode node = root.getTreeNode(nodeId, 16);
          if (node != null && (node.getChildren() == null || (node.getChildren() != null && node.getChildren().isEmpty()))) {
              model.deleteEntryData(ENTRY_KEY);
              int row = model.createNewEntryRow(ENTRY_KEY);
              //获取当前字段的名称，编码，ID
              model.setValue("name", node.getText(), row);
              model.setValue("key", node.getData(), row);
              model.setValue("id", node.getId(), row);
          }
      }
      // Stores the tree back in the cache unchanged.
      getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
  }

}
