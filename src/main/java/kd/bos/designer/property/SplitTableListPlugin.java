/*
 * Edits the split-table suffix list of a field in a designer dialog. afterCreateNewData first
 * works out lock types and stores them in the page cache. It then fills the entry rows from the
 * "value" custom param, or starts with one fresh row. Rows and buttons are locked according to
 * those cached lock types, and each row click re-evaluates which buttons are enabled. Add and
 * delete come from both buttons and toolbar items. OK validates every row and returns itemId,
 * metaType, propertyName and the rows to the parent, and cancel just closes.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * The class registers itself as the grid's row-click listener in initialize, so entryRowClick runs
 * on user clicks as well as from deleteOperation.
 */
public class SplitTableListPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Model operations and the delete-time grid lookup use this key, while initialize and
     * entryRowClick use the lowercase "entryentity".
     */
    private static final String ENTRYKEY = "EntryEntity";

    private static final String BTN_NEW = "btnnew";
    private static final String BTN_DEL = "btndel";
    private static final String SUF_FIX = "suffix";
    /**
     * The lowercase SUF_FIX names the model field, and this capitalised form is the key in the
     * maps exchanged with the parent.
     */
    private static final String SUF_FIX_1 = "Suffix";
    private static final String DESCRIPTION = "Description";
    private static final String ID = "id";
    /*
     * 多语言资源文件断码，插件包配置资源文件
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * 给按钮添加点击事件
     */
    @Override
    public void initialize() {
        addClickListeners(BTN_NEW, BTN_DEL, "btnok", "btncancel");
        // The toolbar items route through itemClick to the same add and delete actions as the
        // buttons.
        addItemClickListeners("advcontoolbarap");
        EntryGrid grid = this.getControl("entryentity");
        grid.addRowClickListener(this);
    }

    /**
     * 初始化分表后缀列表
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run first, because it writes the "OriItemSplitTableLockType_cache" entry read
        // below.
        oriItemSplitTableLockType();
        //获取分表信息，用于初始化单据体
        Object value = getView().getFormShowParameter().getCustomParams().get("value");
        //单据体值
        List<Map<String, Object>> splittableList = value instanceof List ? (List) value : new ArrayList<>();
        //根据集合大小来创建单据体行
        if (!splittableList.isEmpty()) {
            String cache = this.getPageCache().get("OriItemSplitTableLockType_cache");
            Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
            EntryGrid grid = this.getControl("entryentity");
            IDataModel model = this.getModel();
            // All rows are created in one batch and then filled by index i, in the same order as
            // the list.
            model.batchCreateNewEntryRow(ENTRYKEY, splittableList.size());
            int i = 0;
            for (Map<String, Object> splitItem : splittableList) {
                //set数据
                model.setValue(SUF_FIX, splitItem.get(SUF_FIX_1), i);
                model.setValue("description", splitItem.get(DESCRIPTION), i);
                // Rows without an Id get no id value and are never locked. Rows whose Id maps to
                // "lock" or "speciallock" are made read-only.
                if (StringUtils.isNotBlank(splitItem.get("Id"))) {
                    if ("lock".equals(mapping.get(splitItem.get("Id")))
                            || "speciallock".equals(mapping.get(splitItem.get("Id")))) {
                        grid.setRowLock(Boolean.TRUE, new int[]{i});
                    }
                    model.setValue(ID, splitItem.get("Id"), i);
                }
                i++;
            }
        } else {
            addOperation();
        }
    }

    /**
     * 计算控件分表的锁类型
     * 锁定则按钮(添加和删除)不可用，特殊锁定则仅按钮(删除)不可用
     * 分表的isv标识在预置列表中且与当前实体的isv不同时，记录其锁类型到页面缓存
     */
    private void oriItemSplitTableLockType() {
        // Maps split-table Id to lock type. It stays empty when no value was passed, so the cache
        // always holds a JSON object, at least "{}".
        Map<String, Object> map = new HashMap<>(16);
        Object rawValue = this.getView().getFormShowParameter().getCustomParam("value");
        if (rawValue != null) {
            String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
            String billEntityId = (String) ((List<Map<String, Object>>) this.getView().getFormShowParameter().
                    getCustomParam("context")).get(0).get("Id");
            String entityId = "";
            // Either branch leaves entityId equal to the Id of the first context entry, whose
            // entity metadata is then read.
            if (!itemId.equals(billEntityId)) {
                entityId = billEntityId;
            } else {
                entityId = itemId;
            }
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.
                    readMeta(entityId, MetaCategory.Entity);
            // Gets the extension lock type of the "SplitTables" property of field itemId. It is
            // cached separately so that entryRowClick can apply the field-wide lock to every row.
            String lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field",
                    entityMetadata.getModelType(), itemId, "SplitTables").toString();
            this.getPageCache().put("OriItemSplitTableFieldLockType_cache", lockType);
            // "lock" disables add and delete, "speciallock" disables only delete, and any other
            // value leaves both enabled.
            if ("lock".equals(lockType)) {
                this.getView().setEnable(Boolean.FALSE,BTN_NEW, BTN_DEL);
            } else if ("speciallock".equals(lockType)) {
                this.getView().setEnable(Boolean.FALSE, BTN_DEL);
            }
            // A split table is recorded only when its IsvFlag is one of these four flags and
            // differs from the entity's isv. It then gets the field-level lockType; for example,
            // with lockType "lock" it gets the entry Id → "lock".
            List<String> isvList = Arrays.asList("kingdee", "kdxk", "test", "kdtest");
            List<Map<String, Object>> value = rawValue instanceof List ? (List) rawValue : new ArrayList<>(1);
            Map<String, String> stIsv = new HashMap<>(value.size());
            for (Map<String, Object> splitEntry : value) {
                // String.valueOf turns a missing Id or flag into the string "null". Entries with
                // the same Id collapse to the last one.
                stIsv.put(String.valueOf(splitEntry.get("Id")), String.valueOf(splitEntry.get("IsvFlag")));
            }
            for (Map.Entry<String, String> stEntry : stIsv.entrySet()) {
                if (isvList.contains(stEntry.getValue()) && !stEntry.getValue().equals(entityMetadata.getIsv())) {
                    map.put(stEntry.getKey(), lockType);
                }
            }
        }
        this.getPageCache().put("OriItemSplitTableLockType_cache", SerializationUtils.toJsonString(map));
    }


    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // The key is lower-cased so that any casing of the control key matches the lowercase
        // constants.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                addOperation();
                break;
            case BTN_DEL:
                deleteOperation();
                break;
            case "btnok":
                close();
                break;
            case "btncancel":
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * 取消关闭
     */
    private void cancel() {
        this.getView().close();
    }

    /**
     * 关闭并返回后缀列表
     */
    private void close() {
        //获取单据体数据，数据返回
        List<DynamicObject> suffixList = this.getModel().getEntryEntity(ENTRYKEY);
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject row : suffixList) {
            Map<String, Object> map = new HashMap<>();
            map.put(SUF_FIX_1, row.get(SUF_FIX));
            map.put(DESCRIPTION, row.get("description"));
            map.put("_Type_", "SplitTable");
            // Rows with no id fall back to their seq value as Id.
            if (StringUtils.isNotBlank(row.get(ID))) {
                map.put("Id", row.get(ID));
            } else {
                map.put("Id", row.get("seq"));
            }
            items.add(map);
        }
        String suffix = null;
        String description = null;
        Set<String> suffixSet = new HashSet<>();
        Map<String, Object> parent = new HashMap<>();
        parent.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        parent.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        parent.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        // With no rows, "value" is not added, so the parent receives only the three context keys.
        if (!items.isEmpty()) {
            // Validation stops at the first failing row: it shows a tip and returns without
            // sending data or closing. A suffix passes only if it is a single letter, is not L or
            // l, and is unique ignoring case.
            for (Map<String, Object> item : items) {
                description = (String) item.get(DESCRIPTION);
                suffix = (String) item.get(SUF_FIX_1);
                if (StringUtils.isBlank(suffix)) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("后缀不能为空。", "SplitTableListPlugin_0", BOS_DESIGNER_PLUGIN));
                    return;
                }
                if (suffix.length() > 1) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("长度不能大于一。", "SplitTableListPlugin_1", BOS_DESIGNER_PLUGIN));
                    return;
                }
                if (StringUtils.isBlank(description)) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("描述不能为空。", "SplitTableListPlugin_2", BOS_DESIGNER_PLUGIN));
                    return;
                }
                // The suffix is one character here, so this check rejects exactly "L" and "l".
                if (StringUtils.endsWithIgnoreCase(suffix, "L")) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("不能以L结尾，与多语言表冲突。", "SplitTableListPlugin_3", BOS_DESIGNER_PLUGIN));
                    return;
                }
                // The set stores upper case, so "a" followed by "A" counts as a duplicate. This
                // check runs before the letter check.
                if (!suffixSet.add(suffix.toUpperCase())) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("后缀已存在。", "SplitTableListPlugin_4", BOS_DESIGNER_PLUGIN));
                    return;
                }
                if (!suffix.matches("[A-Za-z]")) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("后缀必须为字母。", "SplitTableListPlugin_5", BOS_DESIGNER_PLUGIN));
                    return;
                }
            }
            parent.put("value", items);
        }
        this.getView().returnDataToParent(parent);
        this.getView().close();
    }

    /**
     * 添加一行新数据
     */
    private void addOperation() {
        //新增时创建新行数据
        int index = this.getModel().createNewEntryRow(ENTRYKEY);
        //初始化一个id
        this.getModel().setValue(ID, Uuid16.create().toString(), index);
    }

    /**
     * 删除后缀行数据
     */
    private void deleteOperation() {
        AbstractGrid grid = this.getView().getControl(ENTRYKEY);
        int rowKey = grid.getEntryState().getFocusRow();
        // A negative focus row means no row is selected.
        if (rowKey >= 0) {
            String suffix = (String) this.getModel().getValue(SUF_FIX, rowKey);
            if (StringUtils.isNotBlank(suffix)) {
                // Context entries that carry a Suffix count as references. A row whose suffix
                // exactly matches one, case-sensitively, cannot be deleted.
                List<Map<String, Object>> formContext = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("context");
                for (Map<String, Object> formMap : formContext) {
                    String suffixExist = (String) formMap.get("Suffix");
                    if (StringUtils.isNotBlank(suffixExist) && suffix.equals(suffixExist)) {
                        this.getView().showTipNotification(ResManager.
                                loadKDString("此表已被引用。", "SplitTableListPlugin_6", BOS_DESIGNER_PLUGIN));
                        return;
                    }
                }
            }
            this.getModel().deleteEntryRow(ENTRYKEY, rowKey);
            // Re-runs the row-click logic for the previous row to refresh the buttons. After
            // deleting the first row, the row index is -1, so entryRowClick returns and the
            // buttons keep their current state.
            this.entryRowClick(new RowClickEvent(this, rowKey - 1));
        } else {
            this.getView().showTipNotification(ResManager.
                    loadKDString("请选择要执行的数据。", "SplitTableListPlugin_7",
                            BOS_DESIGNER_PLUGIN));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                addOperation();
                break;
            case BTN_DEL:
                deleteOperation();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row, for example from deleting row 0, leaves the button states unchanged.
        if (evt.getRow() < 0) {
            return;
        }
        // Both buttons are enabled first, then disabled again if the field is locked or this row's
        // id has a lock in the cached map.
        this.getView().setEnable(Boolean.TRUE, BTN_NEW, BTN_DEL);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null) {
            String cache = this.getPageCache().get("OriItemSplitTableLockType_cache");
            Map<String, Object> mapping = SerializationUtils.fromJsonString(cache, Map.class);
            // The clicked row index selects the row, and its "id" value is the key looked up in
            // the cached lock map.
            DynamicObject dyn = (DynamicObject) entryEntity.get(evt.getRow());
            Object id = dyn.get("id");
            // The field-level "lock" disables both buttons for every row, even rows with no entry
            // in the per-table map.
            if ("lock".equals(mapping.get(id))
                    || "lock".equals(this.getPageCache().get("OriItemSplitTableFieldLockType_cache"))) {
                this.getView().setEnable(Boolean.FALSE, BTN_NEW, BTN_DEL);
            } else if ("speciallock".equals(mapping.get(id))) {
                this.getView().setEnable(Boolean.FALSE, BTN_DEL);
            }
        }
    }

}
