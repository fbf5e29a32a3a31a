/*
 * Lets the designer choose which fields of a selected collapsible panel appear in its fold
 * summary, and returns them to the property that opened it. afterCreateNewData gathers the panel's
 * descendants from the form metadata and keeps field controls whose entity field type supports a
 * summary. It shows them as leaves under a root node and a header node in a checkable tree.
 * Previously chosen fields are checked and copied into the entry grid. Checking or unchecking
 * nodes keeps the grid in step, using the tree stored as JSON in the page cache. OK or a row
 * double-click returns the grid rows in order, at most seven, while reset returns an empty list.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CollapFieldsPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener {

    private static final String ENTRY_KEY = "entryentity";
    private static final String treeKey = "treeviewap";
    private static final String BTN_OK = "btnok";
    private static final String RESET = "reset";
    private static final String VALUE = "value";
    private static final String PARENT_ID = "ParentId";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String ROOT_NODE = "_rootNode_";
    private static final String HEAD_NODE = "_headNode_";
    private static final String FIELD_TREE = "fieldTree";
    /**
     * Field controls under the panel that may be summarized, filled by getChildControl.
     */
    private List<Map<String, Object>> allFields = new ArrayList<>();
    /**
     * Accumulator for getCurrentFlexFields: every recursive call appends to this same list and
     * returns it.
     */
    private List<Map<String, Object>> childFields = new ArrayList<>();
    /**
     * Entity field types left out of the tree; a field control bound to one of them is skipped.
     */
    private static final Set<String> notSupportFoldSummaryField = new HashSet<>(Arrays.asList(
            "RichTextField",
            "FlexField",
            "AttachmentField",
            "PictureField",
            "SignatureField",
            "AddressField",
            "GeoPointField",
            "FlexField"
    ));

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{BTN_OK, RESET});
        EntryGrid entity = (EntryGrid) this.getControl(ENTRY_KEY);
        entity.addRowClickListener(this);
        TreeView tree = (TreeView) this.getView().getControl(treeKey);
        tree.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        List<Map<String, Object>> value = new ArrayList<>();
        // The incoming "value" holds previously chosen fields, each a map with an "Id". Without
        // it, nothing starts checked.
        if (!StringUtils.isBlank(helper.getParamValue(this.getView(), VALUE))) {
            value = (List<Map<String, Object>>) helper.getParamValue(this.getView(), VALUE);
        }
        List<Map<String, Object>> formMeta = helper.getFormMeta(this.getView());
        List<Map<String, Object>> entityMeta = helper.getEntityMeta(this.getView());
        if (formMeta != null && entityMeta != null) {
            Map<String, Object> selectMap = helper.getItem(this.getView());
            // 选中的容器id
            String currentPanelId = selectMap.get("Id").toString();
            // Descendants come back children-first, because an item is appended only after its own
            // descendants. The LinkedHashMap below keeps that order.
            List<Map<String, Object>> newItems = getCurrentFlexFields(currentPanelId, formMeta);
            Map<String, Object> map = new LinkedHashMap<>(16);
            for (Map<String, Object> item : newItems) {
                map.put((String) item.get("Id"), item);
            }
            Map<Object, Map<String, Object>> entityMetaMap = new HashMap<>(entityMeta.size());
            for (Map<String, Object> item : entityMeta) {
                entityMetaMap.put(item.get("Id"), item);
            }
            // Walks down from the panel again over only those descendants, so allFields receives
            // supported field controls at any depth.
            getChildControl(map, currentPanelId, entityMetaMap);

            // Replaces each entry of value that has a matching Id with the full form metadata map,
            // in place. The returned list is the same object, so it is not kept.
            addItem(allFields, value);
            // With no usable fields, no tree is built and the grid stays empty.
            if (allFields == null || allFields.isEmpty()) {
                // 未找到合适的字段
            } else {
                buildTree(allFields, value);
            }
        }
    }

    /**
     * 递归收集当前容器下的所有子元素
     *
     * @param currentPanelId 当前容器id
     * @param items 表单元数据
     * @return 子元素集合
     */
    private List<Map<String, Object>> getCurrentFlexFields(String currentPanelId, List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            if (item.get(PARENT_ID) != null && item.get(PARENT_ID).toString().equals(currentPanelId)) {
                getCurrentFlexFields(item.get("Id").toString(), items);
                childFields.add(item);
            }
        }
        return childFields;
    }


    /**
     * 递归获取该容器下的子元素
     *
     * @param map 所需寻找的集合
     * @param selId 当前容器
     * @param entityMetaMap 实体字段，按id索引
     */
    private void getChildControl(Map<String, Object> map, String selId, Map<Object, Map<String, Object>> entityMetaMap) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> itemMap = (Map<String, Object>) map.get(key);
            // Each call handles only direct children of selId and recurses for their children, so
            // every level scans the whole map.
            if (selId.equals(itemMap.get("ParentId"))) {
                if (itemMap.get("_Type_").toString().equals("FieldAp")) {
                    Object fieldId = itemMap.get("FieldId");
                    Map<String, Object> entityField = entityMetaMap.get(fieldId);
                    // A field control whose FieldId has no entity field is not listed, but the
                    // recursion still visits its children.
                    if (entityField != null) {
                        String fieldType = (String) entityField.get("_Type_");
                        // An unsupported type skips both the field and the recursion under it.
                        if (notSupportFoldSummary(fieldType)) {
                            continue;
                        }
                        allFields.add(itemMap);
                    }
                }
                // 递归
                getChildControl(map, key, entityMetaMap);
            }
        }
    }

    private boolean notSupportFoldSummary(String fieldType) {
        return notSupportFoldSummaryField.contains(fieldType);
    }


    private void getItemById(List<Map<String, Object>> value, Map<String, Object> field) {
        for (int i = 0; i < value.size(); i++) {
            Map<String, Object> map = value.get(i);
            // The scan stops at the first match, so only one entry is replaced per field.
            if (((String) map.get("Id")).equals(field.get("Id"))) {
                value.set(i, field);
                return;
            }
        }
    }

    private List<Map<String, Object>> addItem(List<Map<String, Object>> fields, List<Map<String, Object>> value) {
        for (Map<String, Object> map : fields) {
            getItemById(value, map);
        }
        return value;
    }

    protected void returnData(String key) {
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        List<Map<String, Object>> list = new ArrayList();
        String alias = "";
        if (BTN_OK.equalsIgnoreCase(key)) {
            // More than seven rows blocks OK with a tip and leaves the form open.
            if ((this.getModel().getEntryRowCount(ENTRY_KEY) > 7)) {
                this.getView().showTipNotification(ResManager.loadKDString("“折叠摘要”的字段数不能超过7个。", "CollapFieldsPlugin_0",
                        BOS_DESIGNER_PLUGIN, new Object[0]), 3000);
                return;
            }
            for (int i = 0; i < this.getModel().getEntryRowCount(ENTRY_KEY); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("Id", this.getModel().getValue("id", i));
                // Seq is the 0-based grid position, so grid order becomes summary order.
                map.put("Seq", i);
                String name = this.getModel().getValue("name", i).toString();
                // Names are joined with ";" and no trailing separator: A, B and C give "A;B;C".
                alias += i + 1 == this.getModel().getEntryRowCount(ENTRY_KEY) ? name : name + ";";
                map.put("_Type_", "FieldId");
                map.put("Name", name);
                list.add(map);
            }
        }
        // For reset the loop is skipped, so an empty list and an empty alias are returned.
        para.put(VALUE, list);
        para.put("alias", alias);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double-click confirms like OK, including the seven-row limit.
        returnData(BTN_OK);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        selectTreeNode(evt.getChecked(), (String) evt.getNodeId());
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        if (BTN_OK.equalsIgnoreCase(key)) {
            this.returnData(key);
        } else if (RESET.equalsIgnoreCase(key)) {
            this.returnData(key);
        }
    }

    private void buildTree(List<Map<String, Object>> allField, List<Map<String, Object>> value) {
        TreeNode root = new TreeNode();
        root.setParentid("");
        String rootId = ROOT_NODE;
        root.setId(rootId);
        root.setText(ResManager.loadKDString("折叠面板", "CollapFieldsPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        String headId = HEAD_NODE;
        TreeNode headNode = new TreeNode();
        headNode.setParentid(rootId);
        headNode.setId(headId);
        headNode.setText(ResManager.loadKDString("单据头", "CollapFieldsPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        headNode.setIsOpened(true);
        for (Map<String, Object> item : allField) {
            TreeNode fieldNode = new TreeNode();
            fieldNode.setParentid(headId);
            fieldNode.setId((String) item.get("Id"));
            fieldNode.setData(item.get("Key"));
            fieldNode.setText((String) item.get("Name"));
            headNode.addChild(fieldNode);
        }
        // The header node is added to the root only when it has field children.
        if (headNode.getChildren() != null && !headNode.getChildren().isEmpty()) {
            root.addChild(headNode);
        }
        TreeView tree = (TreeView) this.getView().getControl(treeKey);
        tree.addNode(root);
        root.setIsOpened(true);
        // 设置已选数据
        setCheckNodeAndEntry(value, root);
        // The tree is cached as JSON so that selectTreeNode can look up nodes on later check
        // events.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }

    private void setCheckNodeAndEntry(List<Map<String, Object>> value, TreeNode root) {
        List<TreeNode> checkNodes = new ArrayList<>(10);
        IDataModel model = this.getModel();
        for (Map<String, Object> item : value) {
            // Stored ids that are not found in the tree are skipped, so fields no longer under the
            // panel drop out of the selection.
            TreeNode node = root.getTreeNode((String) item.get("Id"), 0x10);
            if (node == null) {
                continue;
            }
            int row = model.createNewEntryRow(ENTRY_KEY);
            checkNodes.add(node);
            model.setValue("name", node.getText(), row);
            model.setValue("key", node.getData(), row);
            model.setValue("id", node.getId(), row);
        }
        TreeView tree = (TreeView) this.getView().getControl(treeKey);
        tree.checkNodes(checkNodes);
    }

    private void selectTreeNode(boolean isSelect, String nodeId) {
        IDataModel model = this.getModel();

        // Rebuilds the tree from the JSON that buildTree stored in the page cache.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        if (isSelect) {
            // Checking the root or the header selects every field. The grid is cleared first and
            // refilled from the header's children, so no row is duplicated.
            if (HEAD_NODE.equals(nodeId) || ROOT_NODE.equals(nodeId)) {
                List<TreeNode> children = ((TreeNode) root.getChildren().get(0)).getChildren();
                model.deleteEntryData(ENTRY_KEY);
                addRows(children);
            } else {
                TreeNode node = root.getTreeNode(nodeId, 0x10);
                // Only nodes without children add a row.
                if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
                    int row = model.createNewEntryRow(ENTRY_KEY);
                    model.setValue("name", node.getText(), row);
                    model.setValue("key", node.getData(), row);
                    model.setValue("id", node.getId(), row);
                }
            }
        } else {
            if (HEAD_NODE.equals(nodeId) || ROOT_NODE.equals(nodeId)) {
                // Unchecking the root or the header empties the grid.
                model.deleteEntryData(ENTRY_KEY);
            } else {
                int rows = model.getEntryRowCount(ENTRY_KEY);
                for (int i = 0; i < rows; i++) {
                    // Only the first row with that id is removed.
                    if (model.getValue("id", i).toString().equals(nodeId)) {
                        model.deleteEntryRow(ENTRY_KEY, i);
                        break;
                    }
                }
            }
        }
        // The tree is not changed here and is written back as it was read.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }

    private void addRows(List<TreeNode> children) {
        if (children == null || children.isEmpty()) {
            return;
        }
        for (TreeNode node : children) {
            int row = this.getModel().createNewEntryRow(ENTRY_KEY);
            this.getModel().setValue("name", node.getText(), row);
            this.getModel().setValue("key", node.getData(), row);
            this.getModel().setValue("id", node.getId(), row);
        }
    }

}
