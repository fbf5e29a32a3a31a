/*
 * Lets the user pick fields for a batch filter setting, using a field tree built from the
 * "schemefilter" custom parameter and the "ftargetprops" entry grid of chosen fields, which are
 * kept in step. afterCreateNewData builds the tree and collects the preselected field ids, from
 * "fields" for bos_comparetypeconfig or from scheme filter view columns for ide_batchsetfilter. It
 * checks those nodes and writes one grid row for each. The tree and the checked ids are kept as
 * JSON in the page cache under "FieldTree" and "checkNodes", and treeNodeCheck and delete read and
 * rewrite that cache. fsubmit returns every grid row to the parent as BatchSetFilter.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class BatchSetfilterPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener {
    private static final String ITEMS = "Items";
    private static final String FIELD_TREE = "FieldTree";
    private static final String CHECK_NODES = "checkNodes";
    private static final String FTNAME = "ftname";
    private static final String FT_DISPLAY_NAME = "ftdisplayname";
    private static final String TEXT_FIELD = "textfield";
    private static final String TYPE = "type";
    /**
     * Key of the chosen-fields entry, used both as the grid control key and as the model entry
     * key.
     */
    private String entryKey = "ftargetprops";
    private String treeKey = "fieldtree";

    /**
     * Wires the three buttons to click, grid double-clicks to entryRowDoubleClick, and tree checks
     * to treeNodeCheck.
     */
    public void initialize() {
        Button button = (Button)this.getControl("fsubmit");
        button.addClickListener(this);
        button = (Button)this.getControl("fcancel");
        button.addClickListener(this);
        button = (Button)this.getControl("btnremove");
        button.addClickListener(this);
        EntryGrid grid = (EntryGrid)this.getControl(this.entryKey);
        grid.addRowClickListener(this);
        TreeView fieldtree = (TreeView)this.getView().getControl(this.treeKey);
        fieldtree.addTreeNodeCheckListener(this);
    }

    public void click(EventObject evt) {
        Button button = (Button)evt.getSource();
        // Keys are compared in lower case; a key matching none of the three cases does nothing.
        switch(button.getKey().toLowerCase(Locale.ENGLISH)) {
            case "fcancel":
                this.getView().close();
                break;
            case "fsubmit":
                this.save();
                break;
            case "btnremove":
                this.delete();
        }

    }

    /**
     * Flattens the tree recursively. An item of Type Entity is replaced by its own filtered Items,
     * and a leaf is kept only when its lower-cased DataType is in fieldTypes. Base-data leaves are
     * kept only when isNeedBaseData is true. For example, {Type:"Field", DataType:"Text"} with
     * fieldTypes ["text"] is kept, so fieldTypes entries must be lower case to match. Every item
     * needs a Type.
     */
    private List<Map<String, Object>> filterItems(List<Map<String, Object>> items, List<String> fieldTypes, boolean isNeedBaseData) {
        List<Map<String, Object>> newItems = new ArrayList();
        Iterator itemIterator = items.iterator();

        while(itemIterator.hasNext()) {
            Map<String, Object> item = (Map)itemIterator.next();
            if ("Entity".equalsIgnoreCase(item.get("Type").toString())) {
                newItems.addAll(this.filterItems((List)item.get("Items"), fieldTypes, isNeedBaseData));
            } else {
                boolean isBaseData = false;
                if (item.get("IsBaseData") != null) {
                    isBaseData = (Boolean)item.get("IsBaseData");
                }

                if (isNeedBaseData || !isBaseData) {
                    String dataType = "";
                    if (item.get("DataType") != null) {
                        dataType = item.get("DataType").toString();
                    }

                    // An empty fieldTypes list keeps no leaf at all.
                    if (!fieldTypes.isEmpty() && fieldTypes.contains(dataType.toLowerCase())) {
                        newItems.add(item);
                    }
                }
            }
        }

        return newItems;
    }

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> fieldTree = (Map)this.getView().getFormShowParameter().getCustomParam("schemefilter");
        // When the parameter is missing or empty, neither the tree nor the grid is filled.
        if (fieldTree != null && !fieldTree.isEmpty()) {
            List<Map<String, Object>> fieldItems = (List)fieldTree.get("Items");
            // removeIf edits the list held inside fieldTree, so the Encrypt and EntitySeq removals
            // reach the tree even when Items is not replaced later; only top-level items are
            // checked.
            fieldItems.removeIf((item) -> {
                return Boolean.TRUE.equals(item.get("Encrypt"));
            });
            fieldItems.removeIf((item) -> {
                return "EntitySeq".equals(item.get("SeqType"));
            });
            boolean fromProFormDesign = Boolean.parseBoolean((String)this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
            if (fromProFormDesign && !fieldItems.isEmpty()) {
                // keep only the first item for each id
                Map<Object, Map<String, Object>> fieldItemMaps = new LinkedHashMap();
                // The stream makes a new list, so the deduplicated items reach the tree only
                // through the put below or through filterItems.
                fieldItems = (List)fieldItems.stream().filter((t) -> {
                    return fieldItemMaps.put(t.get("Id"), t) == null;
                }).collect(Collectors.toList());
            }

            String fieldtype = (String)this.getView().getFormShowParameter().getCustomParam("fieldtype");
            // A given fieldtype restricts the tree to matching non-base-data leaves, with entity
            // levels flattened. Without one, a call from the pro form designer uses the
            // deduplicated list, and any other call keeps the edited original Items.
            if (fieldtype != null) {
                List<String> fieldTypes = new ArrayList();
                fieldTypes.add(fieldtype);
                fieldTree.put("Items", this.filterItems(fieldItems, fieldTypes, false));
            } else if (fromProFormDesign) {
                fieldTree.put("Items", fieldItems);
            }

            TreeView tree = (TreeView)this.getView().getControl("FieldTree");
            // Node ids come from Id, node text from Name and children from Items.
            TreeNode root = TreeNode.Parse("", fieldTree, "Id", "Name", "Items");
            root.setIsOpened(true);
            tree.addNode(root);
            Object value = this.getView().getFormShowParameter().getCustomParams().get("context");
            List<Map<String, Object>> obj = (List)value;
            FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(obj);
            // The metadata is indexed before initBatchSetFilter looks items up by key.
            formMetadata.createIndex();
            List<String> checkNodeIds = new ArrayList();
            List<TreeNode> checkNodes = new ArrayList();
            List<String> items = new ArrayList();
            String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
            String fields = (String)this.getView().getFormShowParameter().getCustomParam("fields");
            // For bos_comparetypeconfig the comma-separated "fields" seeds the preselection; for
            // example, "a,b" gives ["a","b"].
            if ("bos_comparetypeconfig".equals(formId) && fields != null) {
                items.addAll(Arrays.asList(fields.split(",")));
            }

            // The returned list has duplicates removed, and the node lists to check are filled as
            // a side effect.
            items = this.initBatchSetFilter(root, formMetadata, checkNodeIds, checkNodes, items, formId);
            tree.checkNodes(checkNodes);
            // Both values are cached because treeNodeCheck and delete later need the tree and the
            // previous checked ids.
            this.getPageCache().put("FieldTree", SerializationUtils.toJsonString(root));
            this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(checkNodeIds));
            IDataModel model = this.getModel();
            // The grid is cleared so that it holds exactly the rows written below.
            model.deleteEntryData(this.entryKey);
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                String name = (String)itemIterator.next();
                TreeNode node = root.getTreeNode(name, 16);
                // Preselected ids with no matching tree node get no grid row.
                if (node != null) {
                    int rowindex = model.createNewEntryRow(this.entryKey);
                    model.setValue("ftname", node.getId(), rowindex);
                    model.setValue("ftdisplayname", node.getText(), rowindex);
                    model.setValue("textfield", node.getId(), rowindex);
                }
            }
        }

    }

    /**
     * Copies items and, for ide_batchsetfilter, appends the field name of each
     * SchemeFilterColumnAp in the "schemefilterview" item. Duplicates are then removed, keeping
     * the first occurrence. For example, ["a","b","a"] becomes ["a","b"], and each id found in the
     * tree goes into both checkNodeIds and checkNodes.
     */
    private List<String> initBatchSetFilter(TreeNode root, FormMetadata formMetadata, List<String> checkNodeIds, List<TreeNode> checkNodes, List<String> items, String formId) {
        List<String> newItems = new ArrayList();
        newItems.addAll(items);
        if ("ide_batchsetfilter".equals(formId)) {
            ControlAp<?> controlAp = formMetadata.getItem("schemefilterview");
            if (StringUtils.isNotBlank(controlAp)) {
                SchemeFilterViewAp sFilterViewAp = (SchemeFilterViewAp)controlAp;
                List<ControlAp<?>> items2 = sFilterViewAp.getItems();
                Iterator columnIterator = items2.iterator();

                while(columnIterator.hasNext()) {
                    ControlAp<?> controlAp2 = (ControlAp)columnIterator.next();
                    if (controlAp2 instanceof SchemeFilterColumnAp) {
                        newItems.add(((SchemeFilterColumnAp)controlAp2).getFieldName());
                    }
                }
            }
        }

        // drop duplicate ids, collecting the tree nodes to check
        Map<String, Boolean> repeatMap = new HashMap();
        Iterator iterator = newItems.iterator();

        while(iterator.hasNext()) {
            String nodeId = (String)iterator.next();
            if (repeatMap.get(nodeId) == null) {
                repeatMap.put(nodeId, true);
                TreeNode treeNode = root.getTreeNode(nodeId, 16);
                // A null id is kept once in the list but is never checked in the tree.
                if (nodeId != null && treeNode != null) {
                    checkNodeIds.add(nodeId);
                    checkNodes.add(treeNode);
                }
            } else {
                // Removing through the iterator edits newItems safely while it is being walked.
                iterator.remove();
            }
        }

        return newItems;
    }

    /**
     * Each grid row becomes one map: Name from ftdisplayname, TextField from ftname, Id from
     * textfield, Type from type, and a fixed Value of seniorfilter. The maps go under "value" of a
     * single BatchSetFilter entry, and an empty grid returns an empty value list.
     */
    private void save() {
        List<Map<String, Object>> paras = new ArrayList();
        List<DynamicObject> listCloseField = this.getModel().getEntryEntity(this.entryKey);
        Map<String, Object> para = new HashMap();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", "BatchSetFilter");
        Map<String, Object> tmp = null;
        Iterator rowIterator = listCloseField.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject map = (DynamicObject)rowIterator.next();
            tmp = new HashMap();
            tmp.put("Name", map.get("ftdisplayname"));
            tmp.put("TextField", map.get("ftname"));
            tmp.put("Id", map.get("textfield"));
            tmp.put("Type", map.get("type"));
            tmp.put("Value", "seniorfilter");
            paras.add(tmp);
        }

        para.put("value", paras);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Compares the tree's current checked ids with the ids cached after the previous change, then
     * adds or removes grid rows to match. The cache is refreshed at the end of every call.
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeNode root = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("FieldTree"), TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl("FieldTree");
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = (List)SerializationUtils.fromJsonString((String)this.getPageCache().get("checkNodes"), List.class);
        IDataModel model = this.getModel();
        int i;
        TreeNode node;
        int row;
        if (evt.getChecked()) {
            // With an empty cache every checked id is processed; otherwise removeAll leaves only
            // the newly checked ids, and the block runs only when removeAll removed at least one
            // id. For example, cache [a] and checked [a,b] leave [b], which gives one row.
            if (checkNodes.isEmpty() || currChecks.removeAll(checkNodes)) {
                Iterator idIterator = currChecks.iterator();

                while(idIterator.hasNext()) {
                    String id = (String)idIterator.next();
                    node = root.getTreeNode(id, 16);
                    // Only leaf nodes, those without children, become grid rows.
                    if (node != null && node.getChildren() == null) {
                        row = model.createNewEntryRow(this.entryKey);
                        model.setValue("ftname", node.getId(), row);
                        model.setValue("ftdisplayname", node.getText(), row);
                        model.setValue("textfield", node.getId(), row);
                        // The row type comes from the node data's SchemeFilterApType entry, which
                        // save later returns as Type.
                        model.setValue("type", ((LinkedHashMap)node.getData()).get("SchemeFilterApType"), row);
                    }
                }
            }
        } else if (!currChecks.isEmpty()) {
            int entryRowCount = model.getEntryRowCount(this.entryKey);
            List<Integer> removeIndexList = new ArrayList();

            for(i = entryRowCount - 1; i >= 0; --i) {
                if (!currChecks.contains(model.getValue("textfield", i))) {
                    removeIndexList.add(i);
                }
            }

            int[] rows = new int[removeIndexList.size()];
            i = 0;

            Integer integer;
            for(Iterator indexIterator = removeIndexList.iterator(); indexIterator.hasNext(); rows[i++] = integer) {
                integer = (Integer)indexIterator.next();
            }

            model.deleteEntryRows(this.entryKey, rows);
        } else if (!checkNodes.isEmpty()) {
            model.deleteEntryData(this.entryKey);
        }

        this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * Single clicks need no action; the method is empty.
     */
    public void entryRowClick(RowClickEvent evt) {
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        // Only double-clicks on the chosen-fields grid remove rows.
        if (this.entryKey.equals(source.getKey())) {
            this.delete();
        }

    }

    /**
     * Removes the selected grid rows and unchecks their tree nodes, then refreshes the cached
     * checked ids so the next treeNodeCheck compares against the current state. When nothing is
     * selected, a tip is shown instead.
     */
    private void delete() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(this.entryKey);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows != null && rows.length != 0) {
            IDataModel model = this.getModel();
            List<String> nodeIds = new ArrayList();

            // Ids are read before deleteEntryRows, because the rows no longer hold them after
            // deletion; negative indices are skipped.
            for(int row : rows) {
                if (row >= 0) {
                    nodeIds.add((String)model.getValue("textfield", row));
                }
            }

            model.deleteEntryRows(this.entryKey, rows);
            TreeView tree = (TreeView)this.getView().getControl("FieldTree");
            tree.uncheckNodes(nodeIds);
            this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的行。", "BatchSetfilterPlugin_0", "bos-designer-plugin", new Object[0]));
        }

    }
}
