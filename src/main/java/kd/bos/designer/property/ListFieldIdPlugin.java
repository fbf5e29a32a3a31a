/*
 * Runs a field-picker dialog that shows an entity's fields as a tree and sends the chosen field or
 * fields back to the opening form as property updates. When the new data is created, it reads the
 * show parameters and finds the entity in one of three ways: from a passed type, from an ancestor
 * list or filter item in the context, or from a direct entityId. It then loads and filters that
 * entity's field list and builds the tree. The built tree and the dialog's field type are
 * serialized into the page cache, because the return path rebuilds the tree from that cache rather
 * than from the control. A double-click triggers the return: in multi-select mode it joins all
 * checked nodes, and otherwise it emits several property values for the one focused node.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.metadata.dao.EntityMetadataUtil;

/**
 * A double-click on the field tree is the only gesture that submits; single clicks do nothing.
 */
public class ListFieldIdPlugin extends AbstractPropertyPlugin implements TreeNodeClickListener {

    private static final String IS_NEED_ENTRY_ENTITY = "isNeedEntryEntity";
    private static final String IS_NEED_BASE_DATA = "isNeedBaseData";
    private static final String IS_NEED_SEQ = "isNeedSeq";
    private static final String CHECKED_FIELDS = "checkedFields";
    /**
     * This separator is used both to split the checkedFields parameter and to join the selected
     * ids returned in multi-select, non-design mode.
     */
    private static final String REGEX = ",";
    private static final String BILL_LIST_AP = "BillListAp";
    private static final String FILTER_CONTAINER_AP = "FilterContainerAp";
    private static final String ID = "id";
    private static final String ORG_VALUE = "orgValue";
    private static final String TYPE = "Type";
    private static final String CARD = "Card";
    private static final String SEQ_TYPE = "SeqType";
    private static final String FIELD_TYPES = "fieldTypes";
    private static final String FIELDTREE = "fieldtree";
    private static final String ITEMS2 = "Items";
    private static final String TYPE2 = "_Type_";
    private static final String ITEM_ID = "itemId";
    private static final String IS_MULTI = "isMulti";
    private static final String FIELD_TREE = "FieldTree";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";
    private static final String SHOW_STYLE = "ShowStyle";
    private static final String ALIAS = "alias";
    private static final String NAME = "Name";
    private static final String K = "Key";

    @Override
    public void initialize(){
        super.initialize();
        // Registers this plugin on the field tree so treeNodeDoubleClick fires; without it the
        // dialog has no way to return a selection.
        TreeView treeView = this.getControl(FIELDTREE);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Returns a flat list of the items whose lower-cased DataType appears in fieldTypes, which
     * callers must already lower-case. When isNeedEntryEntity is set, an item whose Type is Entity
     * is not kept itself; instead its children are filtered recursively and spliced in at this
     * level, so entry fields end up beside header fields. Base-data items are dropped when
     * isNeedBaseData is false. An empty fieldTypes list yields an empty result.
     */
    private List<Map<String, Object>> filterItems(List<Map<String, Object>> items, List<String> fieldTypes, boolean isNeedBaseData,
                                                  boolean isNeedEntryEntity){
        List<Map<String, Object>> newItems = new ArrayList<>(10);
        for (Map<String,Object> item : items){
            if(isNeedEntryEntity && item.get(TYPE) != null && "Entity".equalsIgnoreCase(item.get(TYPE).toString())){
                newItems.addAll(filterItems((List<Map<String, Object>>)item.get(ITEMS2), fieldTypes, isNeedBaseData,isNeedEntryEntity));
                continue;
            }
            boolean isBaseData = false;
            if(item.get("IsBaseData") != null){
                isBaseData = (Boolean)item.get("IsBaseData");
            }
            if(!isNeedBaseData && isBaseData){
                continue;
            }
            // A missing DataType becomes an empty string, so the lookup below cannot fail on null.
            String dataType = "";
            if(item.get("DataType") != null){
                dataType = item.get("DataType").toString();
            }
            if(!fieldTypes.isEmpty() && fieldTypes.contains(dataType.toLowerCase())){
                newItems.add(item);
            }
        }
        return newItems;
    }

	/**
	 * Narrows the Items list of the loaded field map in place, using the fieldTypes,
	 * isNeedBaseData and isNeedEntryEntity show parameters; both flags default to true. The list
	 * is replaced only when fieldTypes was given and is non-empty, so a caller that passes no
	 * types gets every field unfiltered, including base data and entity nodes.
	 */
	private void filterFields(Map<String, Object> fields) {
		List<Map<String, Object>> items = (List<Map<String, Object>>) fields.get(ITEMS2);
		List<String> fieldTypes = new ArrayList<>(10);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (customParams.get(FIELD_TYPES) != null) {
			fieldTypes = (List<String>) customParams.get(FIELD_TYPES);
		}
		// Types are lower-cased here because filterItems compares them against lower-cased
		// DataType values.
		List<String> lowerCaseFieldTypes = new ArrayList<>(10);
		for (String fieldType : fieldTypes) {
			lowerCaseFieldTypes.add(fieldType.toLowerCase());
		}
		boolean isNeedBaseData = true;
		if (customParams.get(IS_NEED_BASE_DATA) != null) {
			isNeedBaseData = (Boolean) customParams.get(IS_NEED_BASE_DATA);
		}
		boolean isNeedEntryEntity = true;
		if (customParams.get(IS_NEED_ENTRY_ENTITY) != null) {
			isNeedEntryEntity = (Boolean) customParams.get(IS_NEED_ENTRY_ENTITY);
		}
		List<Map<String, Object>> newItems = filterItems(items, lowerCaseFieldTypes, isNeedBaseData, isNeedEntryEntity);
		if (!fieldTypes.isEmpty()) {
			fields.put(ITEMS2, newItems);
		}
	}

	/**
	 * Builds the tree from one of three sources. With a non-blank type parameter, the context
	 * items themselves become the field list, with no filtering and no multi-select setup.
	 * Otherwise the entity id comes from the filter column's BaseEntityId or from the nearest list
	 * or filter container above itemId. If neither yields an entity, the entityId parameter is
	 * used instead. A null itemId ends the method without building any tree.
	 */
	@Override
	public void afterCreateNewData(EventObject event) {
		List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
				.getCustomParams().get("context");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        boolean isNeedSeq = true;
        if(customParams.get(IS_NEED_SEQ) != null){
            isNeedSeq = (boolean)customParams.get(IS_NEED_SEQ);
        }
        if (contextList != null) {
			// The context holds the form's item list at index 0, and at index 1 a list whose first
			// entry describes the item being edited; that entry's _Type_ becomes the field type
			// cached for the return.
			List<Map<String, Object>> items = contextList.get(0);
			String type = (String) customParams.get("type");
			String fieldType = (String) contextList.get(1).get(0).get("_Type_");
            // Indexes the items by Id so getEntityId can walk from a child to its ancestors.
            Map<String, Object> itemMap = new HashMap<>(items.size());
            for (Map<String,Object> item : items){
                itemMap.put((String)item.get("Id"), item);
            }
			if (!StringUtils.isBlank(type)) {
				Map<String, Object> fields = EntityMetadataUtil.getFieldlist(items);
                addFieldListToModel(fields, fieldType);
				return;
			} else {
				String itemId = (String) customParams.get("itemId");
				if (itemId == null) {
					return;
				}
				String entityId;
				if("CommonBaseDataFilterColumnAp".equals(fieldType) || "SchemeBaseDataFilterColumnAp".equals(fieldType)){
					entityId = contextList.get(1).get(0).get("BaseEntityId").toString();
				}else {
					entityId = getEntityId(itemId, itemMap);
				}
				if (entityId != null) {
					Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId, isNeedSeq);
					filterFields(fields);
					addFieldListToModel(fields, fieldType);
					setTreeNodeMultiSelect(customParams, entityId);
					return;
				}
			}
		}
		// Reached when there is no context, or when no entity id could be resolved from it.
		doWithNullContextList(isNeedSeq, customParams);
	}

	/**
	 * Loads the fields of the entity named by the entityId parameter. The cached field type is
	 * null on this path, so postReturnData never prefixes Card. Multi-select setup still runs even
	 * when entityId is null and no tree was added.
	 */
	private void doWithNullContextList(boolean isNeedSeq, Map<String, Object> customParams) {
		String entityId = (String) customParams.get("entityId");
		if (entityId != null) {
			Map<String, Object> fields = EntityMetadataUtil.getListFields(entityId, isNeedSeq);
			filterFields(fields);
			addFieldListToModel(fields, null);
		}
		setTreeNodeMultiSelect(customParams, entityId);
	}

	/**
	 * Turns on checkboxes only when isMulti is true, then pre-checks each comma-separated name in
	 * checkedFields. For example, "qty,price" checks nodes qty and price, each addressed with
	 * entityId as its parent id.
	 */
	private void setTreeNodeMultiSelect(Map<String, Object> customParams, String entityId) {
		if(customParams.get(IS_MULTI) != null && (Boolean) customParams.get(IS_MULTI)){
			TreeView treeView = this.getControl(FIELDTREE);
            treeView.setMulti(true);
			if(customParams.get(CHECKED_FIELDS) == null){
				return;
			}
			String checkFields = customParams.get(CHECKED_FIELDS).toString();
			for(String checkField : checkFields.split(REGEX)){
				treeView.checkNode(new TreeNode(entityId, checkField, checkField));
			}
		}
	}

	/**
	 * Adds the tree to the control and caches its JSON together with the field type. returnData
	 * does nothing while the tree entry is absent, and postReturnData reads both entries back.
	 */
	private void addFieldListToModel(Map<String, Object> fields, String fieldType) {
        Map<String, Integer> existIds = new HashMap<>(10);
		// An empty parent id marks the root, which returnData relies on to ignore a focus on the
		// root.
		TreeNode root = Parse("", fields, "Id", "Name", "Items", existIds);
		root.setIsOpened(true);
		TreeView treeView = this.getControl(FIELDTREE);
		treeView.addNode(root);
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        this.getPageCache().put("FieldType", fieldType);
	}

	/**
	 * 解析到树节点
	 * 
	 * @param rootParentId 根节点的父ID
	 * @param map 集合
	 * @param idKey Id 对应的键
	 * @param textKey 描述 对应的键
	 * @param itemsKey 子项目 对应的键
	 * @param existIds 已出现的ID及其重复次数，重复的ID追加 $序号
	 * @return 根树节点
	 */
	private TreeNode Parse(String rootParentId, Map<String, Object> map, String idKey, String textKey, String itemsKey,
            Map<String, Integer> existIds) {
		Object items = map.get(itemsKey);
        String id = (String) map.get(idKey);
        // Keeps node ids unique across the tree. The first occurrence of an id stays as is, and
        // later ones get $1, $2 and so on; for example, three fields with id amount become amount,
        // amount$1 and amount$2. The return path strips everything from the first $ to get the
        // field id back.
        Integer repeat = existIds.get(id);
        if (repeat != null){
            existIds.put(id, ++repeat);
            id = String.format("%s$%s", id, repeat);
        }else {
            existIds.put(id, 0);
        }
		// The whole source map is passed as the node's data, which postReturnData later reads for
		// Name, Id, Type, ShowStyle and SeqType.
		TreeNode root = new TreeNode(rootParentId, id, (String) map.get(textKey), items != null, map);
		if (items instanceof List) {
			List<Map<String, Object>> children = (List<Map<String, Object>>) items;
			for (Map<String, Object> item : children) {
				// Children receive this node's possibly suffixed id as their parent id and share
				// existIds, so the numbering runs across the whole tree, not per level.
				TreeNode node = Parse(root.getId(), item, idKey, textKey, itemsKey, existIds);
				root.addChild(node);
			}
		}
		return root;
	}

	/**
	 * 通过递归的方式找到树的上一个结点（BillListAp或FilterContainerAp）的实体ID
	 * 
	 * @param id 当前树节点元素的ID
	 * @param itemMap 原始NODE集合
	 */
	private String getEntityId(String id, Map<String, Object> itemMap) {
		// Returns the item's own EntityId if it is a BillListAp or FilterContainerAp; otherwise it
		// checks the parent and then recurses upward from the parent. Any missing item or ParentId
		// ends the search with null. For example, a column under a container under a BillListAp
		// resolves to the BillListAp's EntityId after one recursive call.
		Map<String, Object> item = (Map<String, Object>) itemMap.get(id);
		if (item == null) {
			return null;
		}
		if (BILL_LIST_AP.equals(item.get(TYPE2)) || FILTER_CONTAINER_AP.equals(item.get(TYPE2))) {
			return (String) item.get("EntityId");
		} else {
			String parentId = (String) item.get("ParentId");
			if (parentId == null) {
				return null;
			}
			Map<String, Object> parentItem = (Map<String, Object>) itemMap.get(parentId);
			if (parentItem == null) {
				return null;
			}
			if (BILL_LIST_AP.equals(parentItem.get(TYPE2)) || FILTER_CONTAINER_AP.equals(item.get(TYPE2))) {
				return (String) parentItem.get("EntityId");
			} else {
				return getEntityId((String) parentItem.get("Id"), itemMap);
			}
		}
	}
    
    /**
     * Echoes itemId, metaType and propertyName from the show parameters, so the opener can tell
     * which item and property each returned value belongs to.
     */
    private Map<String, Object> getReturnPara(){
        Map<String, Object> para = new HashMap<>(4);
        para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
        return para;
    }
    
    @Override
    protected void returnData(){
        TreeView treeView = this.getControl(FIELDTREE);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<Map<String, Object>> paras = new ArrayList<>();
        if(this.getPageCache().get(FIELD_TREE) == null){
            return;
        }
        if(customParams.get(IS_MULTI) != null && (Boolean) customParams.get(IS_MULTI)){
        	TreeView.TreeState treeState = treeView.getTreeState();
        	// The root is rebuilt from the cache only to learn its id, so that it can be left out
        	// of the selection.
        	TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
            Map<String, Object> para;
        	boolean isFormDesign = customParams.get("isFormDesign") != null && (Boolean)customParams.get("isFormDesign");
            if(isFormDesign){
            	para = getReturnPara();
            	Map<String, Object> valueMap = new HashMap<>(16);
            	// Only the SummaryFieldIds property gets a filled map; any other property in
            	// design mode returns an empty value map.
            	if("SummaryFieldIds".equals(customParams.get(PROPERTY_NAME))){
            		createSummaryFieldIds(treeState, root, valueMap, "SummaryFieldIds", "SummaryFieldId");
            	}
            	para.put(VALUE, valueMap);
            }else{
	            List<String> selectedNodeIds = new ArrayList<>(10);
	            for (String selectedNodeId : treeState.getSelectedNodeId()){
	            	if(selectedNodeId.equalsIgnoreCase(root.getId())){
	            		continue;
	            	}
	            	// Strips the $n suffix added by Parse. For example, with root id R, the
	            	// selected ids R, qty and price$1 give the value "qty,price".
	            	selectedNodeIds.add(selectedNodeId.split("\\$")[0]);
	            }
		        para = getReturnPara();
	            para.put(VALUE, String.join(REGEX, selectedNodeIds));
            }
            paras.add(para);
            getView().returnDataToParent(paras);
            getView().close();
            return;
        }
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // A node whose parentid is empty is the root built by addFieldListToModel, so choosing it
        // is ignored.
        if(focusNode != null && "".equals(focusNode.get("parentid"))){   
            // 排除根节点
        }
        else if(focusNode != null && focusNode.containsKey("id")){
            postReturnData(customParams, paras, focusNode);
        }else{
            getView().returnDataToParent(paras);
            getView().close();
        }
    }

	/**
	 * Builds a typed list value. The map's _Type_ is the property name, and each checked non-root
	 * node becomes an entry of type typeName holding its field name without the $n suffix.
	 */
	private static void createSummaryFieldIds(TreeView.TreeState treeState, TreeNode root, Map<String, Object> valueMap,
			String propertyName, String typeName) {
		valueMap.put("_Type_", propertyName);
		List<Map<String, Object>> summaryFieldIdList = new ArrayList<>(10);
		for (String selectedNodeId : treeState.getSelectedNodeId()) {
			if (selectedNodeId.equalsIgnoreCase(root.getId())) {
				continue;
			}
			Map<String, Object> subValueMap = new HashMap<>(16);
			subValueMap.put("_Type_", typeName);
			subValueMap.put("FieldName", selectedNodeId.split("\\$")[0]);
			summaryFieldIdList.add(subValueMap);
		}
		valueMap.put(propertyName, summaryFieldIdList);
	}
    
    /**
     * Picks a Key not yet used by any context item. It returns the key itself if free, or else the
     * first free name from key1 to key99; for example, with amount and amount1 taken it returns
     * amount2. When all 100 are taken it returns an empty string, which makes postReturnData skip
     * the Key value. Without a context the key is returned unchanged.
     */
    private String getNewKey(String key){
        List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) getView().getFormShowParameter()
                .getCustomParams().get("context");
        if (contextList != null) {
            List<Map<String, Object>> items = contextList.get(0);
            Set<String> set = new HashSet<>(16);
            for (Map<String,Object> item : items){
                set.add((String) item.get(K));
            }
            if(!set.contains(key)){
                return key;
            }
            for(int i = 1;i < 100; i++){
                if(!set.contains(key+i)){
                    return key+i;
                }
            }
            return "";
        }
        return key;
    }

	/**
	 * Always sends the chosen field id, with its suffix removed, as the edited property's value.
	 * With orgValue true that is all it sends. Otherwise it also derives a Name value and a Key
	 * value from the node's data, plus _Type_, ShowStyle and SeqColumnType values where present,
	 * all aimed at the same item and metaType.
	 */
	private void postReturnData(Map<String, Object> customParams, List<Map<String, Object>> paras,
			Map<String, Object> focusNode) {
		Map<String, Object> para;
		String focusNodeId = focusNode.get("id").toString().split("\\$")[0];
		para = getReturnPara();
		para.put(VALUE, focusNodeId);
		paras.add(para);
		if(customParams.get(ORG_VALUE) != null
            && customParams.get(ORG_VALUE) instanceof Boolean
            && (boolean)customParams.get(ORG_VALUE)){
		    getView().returnDataToParent(paras);
		    getView().close();
		    return;
		}
        String fieldType = this.getPageCache().get("FieldType");
		TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
		// The node is looked up by its full id, suffix included, since that is how it is stored in
		// the cached tree.
		Map<String, Object> data = (Map<String, Object>) root.getTreeNode((String) focusNode.get("id"), 16).getData();
        if(data != null){
            Map<String, Object> namePara = new HashMap<>(10);
            namePara.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
            namePara.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
            namePara.put("propertyName", NAME);
            namePara.put("value", data.get(NAME));
            // Alias carries the Id from the node data, which Parse left unsuffixed.
            namePara.put(ALIAS, data.get("Id"));
            paras.add(namePara);

            String key = getNewKey(focusNodeId);
            if(!StringUtils.isBlank(key)){
                Map<String, Object> keyPara = new HashMap<>(10);
                keyPara.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
                keyPara.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
                keyPara.put("propertyName", K);
                keyPara.put("value", key);
                keyPara.put(ALIAS, data.get("Id"));
                paras.add(keyPara);
            }
        }
		if (data != null && data.containsKey(TYPE)) {
			para = new HashMap<>(4);
			para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
			para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
			para.put(PROPERTY_NAME, TYPE2);
			// When the cached field type starts with Card, the item type gets the same prefix, so
			// data Type Text becomes CardText. A null cached type, as on the entityId path, takes
			// Type unchanged.
			if (fieldType != null && fieldType.startsWith(CARD)) {
				fieldType = "Card" + data.get(TYPE);
			} else {
				fieldType = (String) data.get(TYPE);
			}
			para.put(VALUE, fieldType);
			paras.add(para);
		}
		if (data != null && data.containsKey(SHOW_STYLE)) {
			para = new HashMap<>(4);
			para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
			para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
			para.put(PROPERTY_NAME, SHOW_STYLE);
			para.put(VALUE, data.get(SHOW_STYLE));
			paras.add(para);
		}
		if (data != null && data.containsKey(SEQ_TYPE)) {
			para = new HashMap<>(4);
			para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
			para.put(META_TYPE, getView().getFormShowParameter().getCustomParams().get(META_TYPE));
			// The data key SeqType is sent under the property name SeqColumnType.
			para.put(PROPERTY_NAME, "SeqColumnType");
			para.put(VALUE, data.get(SEQ_TYPE));
			paras.add(para);
		}
		getView().returnDataToParent(paras);
		getView().close();
	}
	
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }
    
    /**
     * A double-click submits the focused node, or the checked set in multi-select mode, through
     * returnData.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        returnData();
    }
}
