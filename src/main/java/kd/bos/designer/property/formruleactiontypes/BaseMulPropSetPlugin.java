/*
 * Lets a designer dialog pick leaf fields from a tree and give each one a client property name and
 * value in an entry grid, then hand the rows back as JSON. afterCreateNewData builds one grid row
 * per checked leaf, using the inherited checkNodeIds, root and listMap, and fills in any existing
 * name/value pair. treeNodeCheck and the toolbar keep grid rows and tree checks in step. The page
 * cache key checkNodes holds the ids that were checked at the last sync, so each check event finds
 * what changed by comparing against it. beforeClosed validates the rows and returns them to the
 * parent view; getOutConfig serializes them without validation.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.orm.util.CollectionUtils;

public class BaseMulPropSetPlugin extends BaseTreeFormPlugin implements IBizRuleEditor {
    static final String entryKey = "entryentity";
    static final String clearAll = "clearall";
    static final String deleteRow = "deleterow";
    static final String fieldName = "fieldname";
    static final String fieldValue = "fieldvalue";
    /**
     * Grid column holding the node text; deleterow, selectTreeNode, entryRows and getOutConfig all
     * read the node id back out of the last parenthesised part of this text.
     */
    static final String nameKey = "namekey";
    static final String barProp = "bar_prop";
    private static final String PROPERTY_NAME = "PropertyName";
    private static final String PROPERTY_VALUE = "PropertyValue";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String CHECK_NODES = "checkNodes";

    public BaseMulPropSetPlugin() {
        this.keyType = 2;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(barProp);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The context list must be non-empty, because its first map supplies the bill key on the
        // next lines; that key marks the root node, which never gets a grid row.
        List<Map<String, Object>> formContext = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        this.getPageCache().put("context", SerializationUtils.toJsonString(formContext));
        String billKey = (String) formContext.get(0).get("Key");
        this.getPageCache().put("billKey", billKey);
        IDataModel model = this.getModel();

        // The grid is rebuilt from scratch on every new data load, so rows never duplicate across
        // loads.
        model.deleteEntryData(entryKey);
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formContext);
        // The index is built here, before the loop reads the form items to resolve list column
        // keys.
        formMetadata.createIndex();
        for (String key : this.checkNodeIds) {
            TreeNode node = this.root.getTreeNode(key, 16);
            boolean isControlKey = Boolean.FALSE;
            // 查找不到节点时，按列表列的控件标识找到对应字段Id再查找
            if (node == null) {
                // A checked id can be a list column key rather than a field id; it is mapped to
                // the column's list field id, and isControlKey makes the prefill below match
                // stored entries on the original key.
                String fieldId = getFieldIdByControlKey(key, formMetadata.getItems());
                if (StringUtils.isNotBlank(fieldId) && this.root.getTreeNode(fieldId, 16) != null) {
                    node = this.root.getTreeNode(fieldId, 16);
                    // 后面用control key进行判定
                    isControlKey = Boolean.TRUE;
                }
            }

            // Only leaves get rows: a node with children, or the bill root itself, is skipped even
            // when checked.
            if (node != null && (node.getChildren() == null || node.getChildren().isEmpty()) && !node.getId().equals(billKey)) {
                int row = model.createNewEntryRow(entryKey);
                model.setValue(nameKey, node.getText(), row);
                // Every matching entry writes to the same row, so when several maps match, the
                // last one's name and value remain.
                for (Map<String, Object> map : listMap) {
                    if (node.getId().equals(map.get("Id")) || (isControlKey && key.equals(map.get("Id")))) {
                        model.setValue(fieldName, map.get(PROPERTY_NAME), row);
                        model.setValue(fieldValue, map.get(PROPERTY_VALUE), row);
                    }
                }
            }
        }
    }

    /**
     * Returns the list field id of the first ListColumnAp whose key equals controlKey; other
     * control types are ignored, and a blank key, an empty list or no match gives null.
     */
    private String getFieldIdByControlKey(String controlKey, List<ControlAp<?>> controlAps) {
        if(StringUtils.isBlank(controlKey) || CollectionUtils.isEmpty(controlAps)) {
            return null;
        }
        String fieldId = null;
        for (ControlAp<?> controlAp : controlAps) {
            if(! (controlAp instanceof ListColumnAp)) {
                continue;
            }
            ListColumnAp listColumnAp = (ListColumnAp) controlAp;
            if(controlKey.equals(listColumnAp.getKey())) {
                fieldId = listColumnAp.getListFieldId();
                break;
            }
        }
        return fieldId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String keyClick = evt.getItemKey();
        List<String> list = new ArrayList<>();
        if (deleteRow.equals(keyClick)) {
            AbstractGrid abstractGrid = (AbstractGrid) getControl(entryKey);
            int [] currIndex = abstractGrid.getEntryState().getSelectedRows();
            // Nothing selected means no change: no rows are deleted and no tree node is unchecked.
            if (currIndex.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u5b57\u6bb5\u884c\u3002", "BaseMulPropSetPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
                return;
            }
            List<String> rowsKey = new ArrayList<>(10);
            for (int i : currIndex) {
                String namekey = (String) this.getModel().getValue(nameKey, i);
                // Pulls the id from the text's last parentheses, e.g. "Amount(amount)" gives
                // "amount"; the row text must contain both brackets.
                String key = namekey.substring(namekey.lastIndexOf("(") + 1, namekey.lastIndexOf(")"));
                rowsKey.add(key);
            }
            TreeView treeView = (TreeView) getControl("treeviewap");
            // Unchecking first and deleting second keeps the tree and grid in agreement, and the
            // checked ids cached next become the baseline for later check events.
            treeView.uncheckNodes(rowsKey);
            this.getModel().deleteEntryRows(entryKey, currIndex);
            // 缓存当前勾选的节点
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(treeView.getTreeState().getCheckedNodeIds()));
        } else if (clearAll.equalsIgnoreCase(keyClick)) {
            // Clear-all empties the grid, unchecks every node and caches an empty baseline, so the
            // next check is treated as a first selection.
            this.getModel().deleteEntryData(entryKey);
            TreeView tree = (TreeView) getView().getControl("treeviewap");
            List<String> selectedChecks = tree.getTreeState().getCheckedNodeIds();
            tree.uncheckNodes(selectedChecks);
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(list));
        }
    }

    /**
     * Only the checked or unchecked flag is used; the actual difference is worked out from the
     * tree state against the cached baseline.
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        this.selectTreeNode(evt.getChecked());
    }

    private void selectTreeNode(boolean select) {
        // The field tree is read from the page cache under fieldTree; this class only reads that
        // key and never writes it.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("fieldTree"), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
        List<String> selList = new ArrayList<>();
        selList.addAll(currChecks);
        IDataModel model = this.getModel();
        if (select) {
            //第一次进来 或者当前选中个数比以前选中个数多，说明新增选中项了。
            if (checkNodes.isEmpty() || selList.removeAll(checkNodes)) {
                // selList now holds only ids that were not in the baseline, e.g. baseline [a] and
                // current [a,b] gives [b], so only newly checked leaves get rows.
                currChecks.clear();
                currChecks = selList;
                for (String id : currChecks) {
                    TreeNode node = root.getTreeNode(id, 16);
                    String billKey = this.getPageCache().get("billKey");
                    if (node != null && (node.getChildren() == null || node.getChildren().isEmpty()) && !node.getId().equals(billKey)) {
                        int row = model.createNewEntryRow(entryKey);
                        model.setValue(nameKey, node.getText(), row);
                    }
                }
            }
        } else if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
            //清除父节点
            for (int i = 0; i < checkNodes.size(); i++) {
                // After the removeAll, checkNodes holds ids that were checked before but are not
                // now; nodes that have children are dropped here, because they never had a row.
                TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
                if (node != null && node.getChildren() != null) {
                    checkNodes.remove(i);
                }
            }
            List<Integer> rows = new ArrayList<>();
            // Collects rows from last to first, so the index array passed to deleteEntryRows is in
            // descending order.
            for (int i = model.getEntryRowCount(entryKey) - 1; i >= 0; i--) {
                String namekey = (String) model.getValue(nameKey, i);
                String key = namekey.substring(namekey.lastIndexOf("(") + 1, namekey.lastIndexOf(")"));
                if (checkNodes.contains(key)) {
                    rows.add(i);
                }
            }
            if (!rows.isEmpty()) {
                model.deleteEntryRows(entryKey, rows.stream().mapToInt(h -> h).toArray());
            }
        }
        // The baseline is refreshed after every check event, whether or not any row changed.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * Turns each grid row into a map of Id, PropertyName and PropertyValue, adding _Type_ =
     * ClientProperty when serviceTypeId contains "Field". An empty grid, or any row with a blank
     * name or value, cancels the close event and gives an empty list. The tip names the row as i +
     * 1, so the first grid row is reported as row 1, and it stays on screen for 5000 ms.
     */
    public List<Map<String, Object>> entryRows(String serviceTypeId, BeforeClosedEvent e) {
        List<Map<String, Object>> list = new ArrayList<>();
        int count = this.getModel().getEntryRowCount(entryKey);
        if (count < 1) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u586b\u4e00\u884c\u6570\u636e\u3002", "BaseMulPropSetPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
            e.setCancel(true);
        } else {
            for (int i = 0; i < count; i++) {
                Map<String, Object> map = new HashMap<>();
                String namekey = (String) this.getModel().getValue(nameKey, i);
                String key = namekey.substring(namekey.lastIndexOf("(") + 1, namekey.lastIndexOf(")"));
                String propertyName = (String) this.getModel().getValue(fieldName, i);
                String propertyValue = (String) this.getModel().getValue(fieldValue, i);
                if (StringUtils.isBlank(propertyName) || StringUtils.isBlank(propertyValue)) {
                    this.getView().getParentView().showTipNotification(String.format(ResManager.loadKDString("\u5355\u636e\u4f53\u7b2c%s\u884c\uff0c\u5c5e\u6027\u540d\u5c5e\u6027\u503c\u8bf7\u586b\u5199\u5b8c\u6574\u3002", "BaseMulPropSetPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1),
                            5000);
                    e.setCancel(true);
                    return new ArrayList<>();
                }
                if (serviceTypeId.contains("Field")) {
                    map.put("_Type_", "ClientProperty");
                }
                map.put("Id", key);
                map.put(PROPERTY_NAME, propertyName);
                map.put(PROPERTY_VALUE, propertyValue);
                list.add(map);
            }
        }
        return list;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Map<String, Object> exp = new HashMap<>();
        List<Map<String, Object>> controlList = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String serviceTypeId = (String) customParams.get("serviceTypeId");
        int controlType = (int) this.getView().getFormShowParameter().getCustomParams().get("controlType");
        // Only control types 1 and 2 produce ClientProperties; any other type returns an empty
        // map.
        if (controlType == 1 || controlType == 2) {
            controlList = this.entryRows(serviceTypeId, e);
            exp.put("ClientProperties", SerializationUtils.toJsonString(controlList));
        }
        // Data is returned to the parent even when entryRows has cancelled the close; in that case
        // ClientProperties holds an empty list.
        this.getView().returnDataToParent(exp);
    }

    @Override
    public String getOutConfig() {
        Map<String, Object> exp = new HashMap<>();
        List<Map<String, Object>> controlList = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String serviceTypeId = (String) customParams.get("serviceTypeId");
        int controlType = (int) this.getView().getFormShowParameter().getCustomParams().get("controlType");
        // Same row-to-map conversion as entryRows but without the blank checks, so incomplete rows
        // are passed through as they are, and an empty grid gives ClientProperties "[]".
        if (controlType == 1 || controlType == 2) {
            int count = this.getModel().getEntryRowCount(entryKey);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Map<String, Object> map = new HashMap<>();
                    String namekey = (String) this.getModel().getValue(nameKey, i);
                    String key = namekey.substring(namekey.lastIndexOf("(") + 1, namekey.lastIndexOf(")"));
                    String propertyName = (String) this.getModel().getValue(fieldName, i);
                    String propertyValue = (String) this.getModel().getValue(fieldValue, i);
                    if (serviceTypeId.contains("Field")) {
                        map.put("_Type_", "ClientProperty");
                    }
                    map.put("Id", key);
                    map.put(PROPERTY_NAME, propertyName);
                    map.put(PROPERTY_VALUE, propertyValue);
                    controlList.add(map);
                }
            }
            exp.put("ClientProperties", SerializationUtils.toJsonString(controlList));
        }
        return SerializationUtils.toJsonString(exp);
    }

}
