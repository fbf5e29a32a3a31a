/*
 * Runs a dialog that lists the columns of one entry grid from a form design, one entry row per
 * column, with a checkbox for whether the column is shown on init. afterCreateNewData reads the
 * grid controls and entity fields named by the view's parameters through PropertyEditHelper and
 * builds a tree of InitGridRow values, in which field groups carry children. It then writes that
 * tree depth-first into the entry, ticking every row unless a saved visibility of "false" exists
 * for its key. Must-input rows are locked as checked, and their indexes are cached so the show-all
 * and hide-all toolbar items skip them. OK sends only the unchecked rows back to the parent, and
 * cancel closes without returning anything.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.GridFlatPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.util.CollectionUtils;

/**
 * 可编辑单据初始化字段的编辑插件
 */
public class GridConfInitFieldPlugin extends AbstractFormPlugin {
    private static final String CONTEXT = "context";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String VALUE = "value";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_KEY = "fieldkey";
    private static final String CHECKED = "checked";
    private static final String IS_VISIBLE = "isvisible";
    private static final String KEY_BUTTON_ALL_SHOW = "btnallshow";
    private static final String KEY_BUTTON_ALL_HIDE = "btnallhide";
    private static final String KEY_BUTTON_CANCEL = "btncancel";
    private static final String KEY_BUTTON_OK = "btnok";
    private static final String KEY_ADVCON_TOOLBARAP = "advcontoolbarap";
    /**
     * Page cache key for a JSON list of the entry row indexes of must-input fields;
     * afterCreateNewData writes it and toggleButton reads it.
     */
    private static final String MI_ROW_INDEX = "miRowIndex";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{KEY_BUTTON_CANCEL, KEY_BUTTON_OK});
        // Show-all and hide-all are toolbar items, so they arrive through itemClick rather than
        // click.
        this.addItemClickListeners(new String[]{KEY_ADVCON_TOOLBARAP});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Item keys are lowercased before matching the lowercase constants, so mixed-case keys
        // still match; any other item is ignored.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case KEY_BUTTON_ALL_HIDE:
                toggleButton(CHECKED, false);
                break;
            case KEY_BUTTON_ALL_SHOW:
                toggleButton(CHECKED, true);
                break;
            default:
                break;
        }
    }

    // 点击全选或全不选后，对应状态的变更
    private void toggleButton(String fieldName, boolean isOpen) {
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // The cache entry is absent when no row is must-input, so the empty default lets every row
        // be set.
        String miRowIndexStr = this.getPageCache().get(MI_ROW_INDEX);
        List<Integer> miRowIndexes = new ArrayList<>(10);
        if (StringUtils.isNotBlank(miRowIndexStr)) {
            miRowIndexes = SerializationUtils.fromJsonStringToList(miRowIndexStr, Integer.class);
        }
        for (int i = 0; i < rowCount; i++) {
            // 必录字段的行不做操作
            if (miRowIndexes.contains(i)) {
                continue;
            }
            this.getModel().setValue(fieldName, isOpen, i);
        }
    }

    /**
     * Row creation starts here, and the row indexes it produces are the ones later cached and used
     * by toggleButton.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取插件所需传递的参数和字段信息，初始化表格数据
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        List<Map<String, Object>> columValues = new ArrayList<>(10);
        // The saved value is a list of maps holding fieldkey and isvisible; a parameter that is
        // not a List leaves the empty list, so every row starts checked.
        Object paramValue = propertyEditHelper.getParamValue(this.getView(), VALUE);
        if (paramValue instanceof List) {
            columValues = (List<Map<String, Object>>) propertyEditHelper.getParamValue(this.getView(), VALUE);
        }
        List<InitGridRow> initGridRows = getGridColumn(propertyEditHelper);
        if (CollectionUtils.isNotEmpty(initGridRows)) {
            int rowIndex = 0;
            // Only the top-level rows are created here; insertIntoEntry inserts rows for group
            // children in place, pushing the later pre-created rows down.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, initGridRows.size());
            // 记录必录字段的行
            List<Integer> miRowIndexes = new ArrayList<>(10);
            for (InitGridRow initGridRow : initGridRows) {
                // rowIndex moves past every row written for this item and its descendants. With
                // top-level [A, G, C] and G holding [x, y], three rows are created: A fills row 0,
                // G fills row 1 with x and y inserted at 2 and 3 and returns 3, so C fills row 4,
                // the third created row after the shift.
                rowIndex = rowIndex + insertIntoEntry(initGridRow, rowIndex, columValues, miRowIndexes);
            }
            if (!miRowIndexes.isEmpty()) {
                this.getPageCache().put(MI_ROW_INDEX, SerializationUtils.toJsonString(miRowIndexes));
            }
        }
    }

    // 获取表格，需要判定控件是否属于表格，并是否可见
    private List<InitGridRow> getGridColumn(PropertyEditHelper propertyEditHelper) {
        List<Map<String, Object>> context = new ArrayList<>(10);
        Object paramValue = propertyEditHelper.getParamValue(this.getView(), CONTEXT);
        if (paramValue instanceof List) {
            context = (List<Map<String, Object>>) paramValue;
        }
        // Without a context parameter no rows are built.
        if (CollectionUtils.isEmpty(context)) {
            return new ArrayList<>(0);
        }
        EntityMetadata entityMeta = null;
        // The entity metadata is optional; when absent, entityItems stays empty and no row is
        // marked must-input.
        if (propertyEditHelper.getEntityMeta(this.getView()) != null) {
            entityMeta = EntityMetadataUtil.getEntityMetadata(propertyEditHelper.getEntityMeta(this.getView()));
            entityMeta.createIndex(true);
        }
        List<EntityItem<?>> entityItems = new ArrayList<>(10);
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(propertyEditHelper.getFormMeta(this.getView()));
        formMetadata.createIndex();
        List<ControlAp<?>> items = formMetadata.getItems();
        // Returns rows for the first EntryAp whose id equals the item id parameter; a design
        // without such a grid yields no rows.
        for (ControlAp<?> controlAp : items) {
            if (!(controlAp instanceof EntryAp)) {
                continue;
            }
            List<ControlAp<?>> gridItems = ((ContainerAp) controlAp).getItems();
            String itemId = propertyEditHelper.getItemId(this.getView());
            if (StringUtils.equals(itemId, controlAp.getId())) {
                // Removes entries from the grid's item list in place before rows are built from
                // it.
                removeInvisibleItem(gridItems);
                if (entityMeta != null) {
                    EntryEntity entryEntity = entityMeta.getEntryById(controlAp.getId());
                    if (entryEntity != null) {
                        entityItems = entryEntity.getItems();
                    }
                }
                return buildGridRows(gridItems, itemId, entityItems);
            }
        }
        return new ArrayList<>(0);
    }

    // 过滤掉不可见的字段控件
    private List<InitGridRow> buildGridRows(List<ControlAp<?>> items, String entryApId,  List<EntityItem<?>> entityItems) {
        List<InitGridRow> currentFields = new ArrayList<>(items.size());
        for (ControlAp<?> ctlAp : items) {
            if ((ctlAp instanceof EntryFieldAp || ctlAp instanceof EntryFieldGroupAp
                    || ctlAp instanceof EntryFieldContainerAp || ctlAp instanceof OperationColumnAp) && Objects.equals(entryApId, ctlAp.getParentId())) {
                // A control is listed only if it is neither hidden nor invisible and its
                // visibility list includes "init".
                if (ctlAp.isHidden() || ctlAp.isInvisible() || !ctlAp.getVisible().contains("init")) {
                    continue;
                }
                LocaleString name = ctlAp.getName();
                String key = ctlAp.getKey();
                boolean mustInput = false;
                if (ctlAp instanceof EntryFieldAp) {
                    // The field is looked up by field id among the entry's items; if several
                    // match, the last one decides mustInput, and groups and other column types
                    // stay false.
                    for (EntityItem<?> item : entityItems) {
                        String fieldId = ((EntryFieldAp) ctlAp).getFieldId();
                        if (item instanceof Field && StringUtils.equals(fieldId, item.getId())) {
                            mustInput = ((Field)item).isMustInput();
                        }
                    }
                }
                InitGridRow bean = new InitGridRow(name, key);
                bean.setMustInput(mustInput);
                if (ctlAp instanceof EntryFieldGroupAp) {
                    EntryFieldGroupAp fieldGroupAp = (EntryFieldGroupAp) ctlAp;
                    // The group's children come from its own items, and the same entity items are
                    // used to resolve their must-input flags.
                    bean.setChildren(buildGridRows(fieldGroupAp.getItems(), ctlAp.getId(), entityItems));
                }
                currentFields.add(bean);
            }
        }
        return currentFields;
    }

    /**
     * Writes this node into rowIndex and its descendants into rows inserted after it, and returns
     * how many rows that took, one plus every descendant row.
     */
    private int insertIntoEntry(InitGridRow initGridRow, int rowIndex, List<Map<String, Object>> columValues, List<Integer> miRowIndexes) {
        int insertRows = 1;
        this.getModel().setValue(FIELD_NAME, initGridRow.getFieldName(), rowIndex);
        this.getModel().setValue(FIELD_KEY, initGridRow.getFieldKey(), rowIndex);
        if (initGridRow.isMustInput()) {
            // The checkbox of a must-input row is disabled and its index recorded, so neither the
            // user nor the toolbar items can untick it.
            this.getView().setEnable(false, rowIndex, CHECKED);
            miRowIndexes.add(rowIndex);
        }
        // 回显已保存的是否可见数据
        if (CollectionUtils.isNotEmpty(columValues)) {
            for (Map<String, Object> columValue : columValues) {
                String key = initGridRow.getFieldKey();
                if (StringUtils.equals(key, String.valueOf(columValue.get(FIELD_KEY)))) {
                    // Only a stored value equal to the string "false" hides the column; any other
                    // value keeps the default of visible.
                    if ("false".equals(columValue.get(IS_VISIBLE))) {
                        initGridRow.setVisible(Boolean.FALSE);
                    }
                }
            }
        }
        // Must-input rows are ticked even if a saved record says hidden.
        this.getModel().setValue(CHECKED, initGridRow.isVisible() || initGridRow.isMustInput(), rowIndex);
        List<InitGridRow> childrenList = initGridRow.getChildren();
        if (!CollectionUtils.isEmpty(childrenList)) {
            for (InitGridRow item : childrenList) {
                // Each child gets a new row after the rows written so far for this field, and the
                // row index the model reports for it is the one that gets filled. The child's own
                // descendants are counted into this field's total.
                int insertEntryRow = this.getModel().insertEntryRow(ENTRY_ENTITY, rowIndex + insertRows);
                insertRows = insertRows + insertIntoEntry(item, insertEntryRow, columValues, miRowIndexes);
            }
        }
        return insertRows;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // OK is matched ignoring case, while cancel must match exactly.
        if (KEY_BUTTON_OK.equalsIgnoreCase(key)) {
            this.returnDataToParent();
        } else if (KEY_BUTTON_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    private void returnDataToParent() {
        DynamicObjectCollection entryEntity;
        entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Map<String, Object>> value = new ArrayList<>(10);
        Map<String, Object> para = new HashMap<>(16);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // An empty entry closes the dialog without sending anything to the parent.
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().close();
            return;
        }
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                String checked = dynamicObject.getString(CHECKED);
                // Rows whose checked value reads as null are left out of the result.
                if (checked == null) {
                    continue;
                }
                // Checked columns are not listed; only hidden ones are sent, with isvisible
                // holding the checkbox value as text, which afterCreateNewData compares with
                // "false" when the dialog is reopened.
                if (!Boolean.parseBoolean(checked)) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put(FIELD_KEY, dynamicObject.getString(FIELD_KEY));
                    map.put(IS_VISIBLE, checked);
                    value.add(map);
                }
            }
        }
        para.put(VALUE, value);
        // The item id, meta type and property name are copied from the show parameters so the
        // parent can tell which property the value belongs to.
        para.put("itemId", customParams.get("itemId"));
        para.put("metaType", customParams.get("metaType"));
        para.put("propertyName", customParams.get("propertyName"));
        // The data is handed to the parent before the view closes.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * Drops the sequence column "fseq", invisible or hidden controls and flat panels before grid
     * rows are built.
     */
    private void removeInvisibleItem(List<ControlAp<?>> gridItems) {
        if (CollectionUtils.isNotEmpty(gridItems)) {
            // 去掉交互中不需要显示的组件
            Iterator<ControlAp<?>> iterator = gridItems.iterator();
            // Removal goes through the iterator so the list can shrink while it is walked.
            while (iterator.hasNext()) {
                ControlAp<?> controlAp = iterator.next();
                String key = controlAp.getKey();
                if ("fseq".equals(key) || controlAp.isInvisible() || controlAp.isHidden() || controlAp instanceof GridFlatPanelAp) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 表格行数据类
     */
    private static class InitGridRow {

        /**
         * Display name and key of one column, copied into the fieldname and fieldkey entry fields.
         */
        private LocaleString fieldName;
        private String fieldKey;
        /**
         * Starts as visible, so a column with no saved record is shown and ticked.
         */
        private boolean isVisible = true;
        private boolean mustInput;

        /**
         * Starts empty and is replaced only for field groups; insertIntoEntry gives each child its
         * own inserted row.
         */
        private List<InitGridRow> children = new ArrayList<>();

        public InitGridRow(LocaleString fieldName, String fieldKey) {
            this.fieldName = fieldName;
            this.fieldKey = fieldKey;
        }

        public List<InitGridRow> getChildren() {
            return children;
        }

        public void setChildren(List<InitGridRow> children) {
            this.children = children;
        }

        public LocaleString getFieldName() {
            return fieldName;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean visible) {
            isVisible = visible;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }
    }
}
