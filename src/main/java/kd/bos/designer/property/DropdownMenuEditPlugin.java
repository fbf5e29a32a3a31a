/*
 * Backs the dialog that edits a designer control's dropdown-menu items: afterCreateNewData turns
 * the list passed in the "value" custom parameter into entry rows, and initBaseProps stores the
 * ids of base items and their lock types as JSON in the page cache under "oriDropdownItems_cache".
 * That cache must be written before entryRowClick, which blocks deleting base rows, and
 * handlePackageDataEvent, which disables inherited lock options, read it. Buttons open modal
 * selectors for operation, image and upload config, and closedCallBack writes their answers into
 * the grid. returnData checks keys, turns the rows into DropdownItem objects, serializes them and
 * hands them back to the parent view.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.upload.UploadOption;
import kd.bos.url.UrlService;

/**
 * @Description 下拉选项编辑插件
 */
public class DropdownMenuEditPlugin extends AbstractFormPlugin implements ListboxClickListener, RowClickEventListener {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIMAGE_KEY = "fimagekey";
    private static final String FOPERATION_KEY = "foperationkey";
    private static final String LIST_BOXAP = "listboxap";
    private static final String TITLE = "ftitle";
    private static final String VALUE = "value";
    private static final String UPLOAD_CONFIG = "uploadconfig";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String CONTEXT = "context";
    private static final String ITEM_ID = "itemId";
    private static final String FILTER = "filter";
    private static final String SORT = "sort";
    private static final String KEY_LOCK = "flock";
    /**
     * Package-private, non-final alias of ENTRY_ENTITY; row creation, closedCallBack and view
     * switching use it while other methods use the constant, so both name the same entry only
     * while this value is unchanged.
     */
    String entryKey = ENTRY_ENTITY;
    /**
     * Page-cache key for the last operations: afterCreateNewData copies it from the parent view
     * and returnData copies it back.
     */
    private static final String LASTOPS = "lastops";

    @Override
    public void initialize() {
        // The mixed-case "uploadConfig" still reaches the UPLOAD_CONFIG case because click
        // lower-cases control keys with Locale.ENGLISH before switching.
        addClickListeners("btnok", FIMAGE_KEY, "uploadConfig");
        TextEdit opSelect = getControl(FOPERATION_KEY);
        opSelect.addButtonClickListener(this);
        // 为选项按钮增加监听
        addItemClickListeners("advcontoolbarap");

        // 为表头按钮选项增加监听
        Listbox listbox = (Listbox) this.getView().getControl("listboxap");
        // Listbox clicks switch the entry between table and tile views in listboxClick.
        listbox.addListboxClickListener(this);

        EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
        // Each packaged cell goes through handlePackageDataEvent, which supplies per-row combo
        // options for the lock column.
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets the client editor property isDynamicOption on the flock column, alongside the
        // per-row combo lists that handlePackageDataEvent supplies for that column.
        final IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // 重新设置单元格编辑器属性
        clientViewProxy.invokeControlMethod(ENTRY_ENTITY, "setColEditorProp",
                new Object[]{KEY_LOCK, "isDynamicOption", true});

        // 锁定字段：隐藏筛选分组、隐藏排序
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        // Sorting and filtering are switched off for the lock column only; other columns keep
        // their settings.
        grid.setColumnProperty(KEY_LOCK, SORT, false);
        grid.setColumnProperty(KEY_LOCK, FILTER, false);
    }

    /**
     * Acts only on the flock control; other packaged cells pass through unchanged.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        int rowIndex = packageDataEvent.getRowIndex();
        // 锁定字段，tag列选项
        if (ctl instanceof Control && KEY_LOCK.equals(((Control) ctl).getKey())) {
            // 按钮结构按钮原锁定状态缓存
            String itemsCache = getPageCache().get("oriDropdownItems_cache");
            // 按钮原格式结构锁定类型
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = SerializationUtils.fromJsonString(itemsCache, Map.class);
            // The cached base-lock map is written by initBaseProps during afterCreateNewData, so
            // this handler relies on that method having run first.
            packageDataEvent.setComboList(getComboItemsForMultiCombo(rowIndex, map));
        }
    }

    /**
     * Builds the five lock options for a row and disables those the base item already has.
     * Example: with map {"a":["new","audit"]} and row fid "a", "new" and "audit" are disabled and
     * edit, view and submit stay selectable; a row whose id is not in the map gets all five
     * enabled.
     */
    private List<Object> getComboItemsForMultiCombo(int rowIndex, Map<String, List<String>> map) {
        // 获取行的选项标识
        String id = (String) this.getModel().getValue("fid", rowIndex);
        boolean newDisable = false;
        boolean editDisable = false;
        boolean viewDisable = false;
        boolean submitDisable = false;
        boolean auditDisable = false;

        // Rows added in this dialog have ids not found in the base map, so they keep every option
        // enabled.
        if (map.containsKey(id)) {
            List<String> locks = map.get(id);
            if (locks.contains("new")) {newDisable = true;}
            if (locks.contains("edit")) {editDisable = true;}
            if (locks.contains("view")) {viewDisable = true;}
            if (locks.contains("submit")) {submitDisable = true;}
            if (locks.contains("audit")) {auditDisable = true;}
        }

        // The order here fixes the order of options in the combo: new, edit, view, submit, audit.
        return Arrays.asList(
                createComboItem(ResManager.loadKDString("新增锁定", "DropdownMenuEditPlugin_4", BOS_DESIGNER_PLUGIN), "new", newDisable),
                createComboItem(ResManager.loadKDString("修改锁定", "DropdownMenuEditPlugin_5", BOS_DESIGNER_PLUGIN), "edit", editDisable),
                createComboItem(ResManager.loadKDString("查看锁定", "DropdownMenuEditPlugin_6", BOS_DESIGNER_PLUGIN), "view", viewDisable),
                createComboItem(ResManager.loadKDString("提交锁定", "DropdownMenuEditPlugin_7", BOS_DESIGNER_PLUGIN), "submit", submitDisable),
                createComboItem(ResManager.loadKDString("审核锁定", "DropdownMenuEditPlugin_8", BOS_DESIGNER_PLUGIN), "audit", auditDisable)
        );
    }

    // 创建combo项的辅助方法
    private ComboItem createComboItem(String localeString, String value, boolean disable) {
        // The label is wrapped as a LocaleString; value is the lock code that the row's flock
        // field stores.
        ComboItem item = new ComboItem(new LocaleString(localeString), value);
        item.setDisable(disable);
        return item;
    }

    /**
     * entry点击事件控制按钮的启动状态
     *
     * @param evt 事件对象
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reads the clicked row's id so it can be checked against the base items cached by
        // initBaseProps.
        String id = (String) this.getModel().getValue("fid", evt.getRow());
        String itemsCache = this.getPageCache().get("oriDropdownItems_cache");
        // 按钮原格式结构
        @SuppressWarnings("unchecked")
        Map<String, List<String>> idSet = SerializationUtils.fromJsonString(itemsCache, Map.class);
        String isLock = "false";
        // Base rows cannot be deleted, so btndel is disabled for them and re-enabled for rows
        // added in this dialog.
        if (idSet.containsKey(id)) {
            this.getView().setEnable(Boolean.FALSE, "btndel");
            isLock = "true";
        } else {
            this.getView().setEnable(Boolean.TRUE, "btndel");
        }
        // Stored as the text "true" or "false" and forwarded as the isLock parameter to the
        // operation selector and upload-config dialogs.
        this.getPageCache().put("currentRowIsLock", isLock);
    }

    /**
     * Sets editor property "sx" to false for a whole column of the given entry, not for a single
     * row.
     */
    private void setEntryFieldSX(String entryKey, String fldKey) {
        final IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp",
                new Object[] {fldKey, "sx", false});
    }

    /**
     * @param e 事件对象
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        // Anything other than a List in the "value" parameter is treated as an empty item list, so
        // no rows are created.
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        // 当前下拉选项数据
        List<Map<String, Object>> items =
                (List<Map<String, Object>>) (value instanceof List ? value : new ArrayList<>());
        // Copies the parent view's last-operations entry into this page; returnData copies it back
        // on confirm.
        this.getView().getPageCache().put(LASTOPS,
                this.getView().getParentView().getPageCache().get(LASTOPS));
        if (items != null && items.size() > 0) {
            IDataModel model = this.getModel();
            // Rows are created in one batch and filled in the order of items, so rowIndexs[i] is
            // the row for the i-th item.
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            String rootUrl = UrlService.getDomainContextUrl();
            for (Map<String, Object> item : items) {
                model.setValue("fid", item.get("Id"), rowIndexs[i]);
                model.setValue("fkey", item.get("Key"), rowIndexs[i]);
                model.setValue(FOPERATION_KEY, item.get("OperationKey"), rowIndexs[i]);
                model.setValue(TITLE, item.get("Title"), rowIndexs[i]);
                model.setValue("fsubtitle", item.get("SubTitle"), rowIndexs[i]);
                model.setValue("fbackground", item.get("Background"), rowIndexs[i]);
                model.setValue("fisswitch", item.get("IsSwitch"), rowIndexs[i]);
                model.setValue("fistheme", item.get("IsTheme"), rowIndexs[i]);
                model.setValue("fismerge", item.get("IsMerge"), rowIndexs[i]);
                model.setValue("flock", item.get("Lock"), rowIndexs[i]);
                model.setValue("fvisible", item.get("Visible"), rowIndexs[i]);
                // The stored image key is relative; the root URL is prepended for display and
                // returnData strips it again. Example: rootUrl R and key "img/a.png" store
                // "Rimg/a.png", and substringAfter returns "img/a.png".
                if (StringUtils.isNotBlank(item.get("ImageKey"))) {
                    model.setValue(FIMAGE_KEY, rootUrl + item.get("ImageKey"), rowIndexs[i]);
                }
                model.setValue("uploadable", item.get("Uploadable"), rowIndexs[i]);
                model.setValue(UPLOAD_CONFIG, item.get("UploadConfig"), rowIndexs[i]);
                i++;
            }
        }
        // 锁定锁定行的相关字段，并去掉字段名称的链接
        initLockRows(items);

        // initLockRows has just refreshed this cache; a non-empty map means base items exist, and
        // the view-switch listbox is then hidden.
        String itemsCache = this.getPageCache().get("oriDropdownItems_cache");
        Map<String, List<String>> idSet = SerializationUtils.fromJsonString(itemsCache, Map.class);
        if (!idSet.isEmpty()) {
            this.getView().setVisible(false, "listboxap");
        }

        // 初始化表头按钮视图切换选项
        Listbox listbox = (Listbox) this.getControl("listboxap");
        // Two view options are offered: "table" and "tile", matching the item ids that
        // listboxClick checks.
        List<ListboxItem> listboxItems = new ArrayList<>();
        listboxItems.add(new ListboxItem("table",
                ResManager.loadKDString("表格视图", "DropdownMenuEditPlugin_0", BOS_DESIGNER_PLUGIN)));
        listboxItems.add(new ListboxItem("tile",
                ResManager.loadKDString("平铺视图", "DropdownMenuEditPlugin_1", BOS_DESIGNER_PLUGIN)));
        listbox.addItems(listboxItems);
    }

    /**
     * 锁定锁定行的字段，并取消字段名称的链接
     * 
     * @param items 按钮数据列表
     */
    @SuppressWarnings("unchecked")
    private void initLockRows(List<Map<String, Object>> items) {
        // Locks key and uploadable cells on base rows and sets the operation-key and upload-config
        // column editors through setEntryFieldSX.
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        Map<String, Set<String>> idSet = initBaseProps();
        if (!idSet.isEmpty()) {
            // 锁定行列集合
            int i = 0;
            int k = 0;
            // The array is sized by the number of base ids; only the k slots filled by matching
            // rows are locked.
            int[] lockIndexes = new int[idSet.size()];
            // i is the item's position in items and is used as its row index, which matches the
            // rows batch-created in afterCreateNewData when the entry started empty.
            for (Map<String, Object> item : items) {
                if (idSet.containsKey((String) item.get("Id"))) {
                    lockIndexes[k++] = i;
                }
                i++;
            }
            // 锁定行按钮KEY、上传按钮，去掉字段名称的链接，扩展选项不可修改
            for (int lockIndex : Arrays.copyOf(lockIndexes, k)) {
                // Only the key and uploadable cells of that row are disabled; the two
                // setEntryFieldSX calls act on whole columns and repeat with the same arguments
                // for each locked row.
                this.getView().setEnable(Boolean.FALSE, lockIndex, new String[] {"fkey", "uploadable"});
                setEntryFieldSX("entryentity", "foperationkey");
                setEntryFieldSX("entryentity", "uploadconfig");
            }
        }
    }

    /**
     * 初始化按钮键-有权控制数据缓存
     */
    @SuppressWarnings("unchecked")
    private Map<String, Set<String>> initBaseProps() {
        // context comes from the caller's custom parameters; its first element locates the entity
        // whose base items are read.
        List<Object> context =
                (List<Object>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        String itemId = (String) this.getView().getFormShowParameter().getCustomParam(ITEM_ID);
        // entity Id
        String mainEntityId;
        // The first context element is either a list whose first map carries the entity Id, or a
        // single map with the Id; any other shape yields no locked rows and an empty cache entry.
        if (context.get(0) instanceof List) {
            List<Map<String, Object>> listCustData = (List<Map<String, Object>>) context.get(0);
            mainEntityId = (String) listCustData.get(0).get("Id");
        } else if (context.get(0) instanceof Map) {
            Map<String, Object> listCustData = (Map<String, Object>) context.get(0);
            mainEntityId = (String) listCustData.get("Id");
        } else {
            // An empty map is still cached so later readers of "oriDropdownItems_cache" get a
            // valid, empty JSON object.
            this.getPageCache().put("oriDropdownItems_cache", SerializationUtils.toJsonString(new HashMap<>(16)));
            return Collections.emptyMap();
        }
        // 原选项结构的选项锁定数据
        Set<String> oriDropdownItems =
                ExtensibleDao.getBasePropIds(this.getView().getPageCache(),
                        MetaCategory.Form, mainEntityId, itemId, "DropdownItems", true, o1 -> {
                            // Each base DropdownItem is flattened into one string "id@_@lock",
                            // where lock is a comma-separated list of lock codes.
                            Set<String> strings = new HashSet<>(8);
                            List<DropdownItem> dis = (List<DropdownItem>) o1;
                            for (DropdownItem di : dis) {
                                strings.add(String.format("%1$s@_@%2$s", di.getId(), di.getLock()));
                            }
                            return strings;
                        });
        // 转换原按钮结构
        Map<String, Set<String>> map = new HashMap<>(16);
        // Converts the flattened strings back into a map from item id to its set of lock codes.
        if (StringUtils.isNotBlank(oriDropdownItems)) {
            for (String str : oriDropdownItems) {
                Set<String> ss = new HashSet<>(10);
                String[] split = str.split("@_@");
                // A missing or blank lock part leaves an empty set. Example: "x@_@new,edit" gives
                // x -> {new, edit}, and "y@_@" gives y -> {}.
                if (split.length > 1 && StringUtils.isNotBlank(split[1])) {
                    ss = new HashSet<>(Arrays.asList(split[1].split(",")));
                }
                // Every base id is recorded even without locks, so containsKey checks elsewhere
                // treat it as a base item.
                map.put(split[0], ss);
            }
        }
        // The map is cached as JSON because the page cache holds strings; entryRowClick,
        // handlePackageDataEvent and afterCreateNewData parse it back.
        this.getPageCache().put("oriDropdownItems_cache", SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * combo控件单击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        // Lower-casing lets the mixed-case key registered in initialize match the lower-case
        // constants.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case FOPERATION_KEY:
                showOperationSelector(evt);
                break;
            case FIMAGE_KEY:
                showImageSelector(evt);
                break;
            case UPLOAD_CONFIG:
                showUploadConfigForm();
                break;
            case "btnok":
                returnData();
                break;
            default:
                break;
        }
    }

    /**
     * 显示图片选择控件
     *
     * @param evt
     */
    private void showImageSelector(EventObject evt) {
        FormShowParameter parameter = new FormShowParameter();
        // Opens the picture selector modally; its answer returns to closedCallBack under action id
        // "selectImage".
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_pictureselector");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectImage"));
        this.getView().showForm(parameter);
    }


    /**
     * 显示操作选择控件
     *
     * @param evt
     */
    @SuppressWarnings("unchecked")
    private void showOperationSelector(EventObject evt) {
        // Forwards the caller's context and designer parameters unchanged so the operation
        // selector works on the same form.
        List<Object> context =
                (List<Object>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationselect");
        parameter.setCustomParam("context", context);
        parameter.setCustomParam(VALUE, this.getModel().getValue(FOPERATION_KEY));
        parameter.setCustomParam("designerPageId",
                this.getView().getFormShowParameter().getCustomParam("designerPageId"));
        parameter.setCustomParam("formId", this.getView().getFormShowParameter().getParentFormId());
        parameter.setCustomParam("metaType",
                this.getView().getFormShowParameter().getCustomParam("metaType"));
        parameter.setCustomParam("fromProFormDesigner",
                this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        parameter.setCustomParam("designerEntityId",
                this.getView().getFormShowParameter().getCustomParam("designerEntityId"));
        parameter.setCustomParam("lastEntityVersion",
                this.getView().getFormShowParameter().getCustomParam("lastEntityVersion"));
        // Passes the lock flag set by the last entryRowClick.
        parameter.setCustomParam("isLock", this.getPageCache().get("currentRowIsLock"));
        parameter.setCustomParam("bizext",
                this.getView().getParentView().getFormShowParameter().getCustomParam("bizext"));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectOperation"));
        this.getView().showForm(parameter);
    }

    private void showUploadConfigForm() {
        IDataModel model = this.getModel();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_uploadconfig");
        // Reads the upload config of the current entry row, the same row closedCallBack writes
        // back to.
        String uploadconfigstr = (String) model.getValue(UPLOAD_CONFIG,
                model.getEntryCurrentRowIndex(ENTRY_ENTITY));

        // A blank config is passed as parseObject(null) instead of parsing an empty string.
        parameter
                .setCustomParam(VALUE,
                        JSON.parseObject(
                                StringUtils.isNotBlank(uploadconfigstr) ? uploadconfigstr : null));

        parameter.setCustomParam("isLock", this.getPageCache().get("currentRowIsLock"));
        parameter.setCloseCallBack(new CloseCallBack(this, UPLOAD_CONFIG));
        this.getView().showForm(parameter);
    }

    /**
     * 对话框返回值处理
     *
     * @param evt
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        IDataModel model = this.getModel();
        // A dialog closed without returning data leaves the row unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        // 当前行号
        AbstractGrid grid = this.getView().getControl(this.entryKey);
        // Operation and image answers go to the grid's focus row; the upload-config answer uses
        // the entry's current row index.
        int rowKey = grid.getEntryState().getFocusRow();
        if ("selectOperation".equalsIgnoreCase(actionId)) {
            Object retData = evt.getReturnData();
            // The operation selector may return a single map or a list whose first element is the
            // map; both forms carry the same "value" and "opName" keys.
            if (retData instanceof java.util.Map) {
                model.setValue("foperationkey", (String) ((Map<String, Object>) retData).get(VALUE), rowKey);
                model.setValue(TITLE, (String) ((Map<String, Object>) retData).get("opName"), rowKey);
            } else {
                // In the list form, only the first selected operation is applied to the row.
                model.setValue("foperationkey", ((Map<String, Object>) (((List<Object>) retData).get(0))).get(VALUE), rowKey);
                model.setValue(TITLE, ((Map<String, Object>) (((List<Object>) retData).get(0))).get("opName"), rowKey);
            }
            this.getView().getPageCache().put(LASTOPS, this.getView().getPageCache().get(VALUE));
        } else if ("selectImage".equalsIgnoreCase(actionId)) {
            // The image path is prefixed with the root URL, as in afterCreateNewData, and
            // returnData strips it back off.
            Map<String, Object> imgData = (Map<String, Object>) evt.getReturnData();
            String rootUrl = UrlService.getDomainContextUrl();
            model.setValue(FIMAGE_KEY, rootUrl + imgData.get(VALUE), rowKey);
        } else if (UPLOAD_CONFIG.equalsIgnoreCase(actionId)) {
            // The config map is stored as a JSON string in the row, which showUploadConfigForm and
            // returnData parse again.
            model.setValue(UPLOAD_CONFIG, JSON.toJSONString(((Map<String, Object>) evt.getReturnData()).get(VALUE)),
                    model.getEntryCurrentRowIndex(ENTRY_ENTITY));
        }
    }

    /**
     * 确认操作，返回控件属性
     */
    @SuppressWarnings("unchecked")
    private void returnData() {
        // Collects keys already in use; rows are checked against it and added to it one by one, so
        // duplicates are caught both across controls and within this list.
        Set<String> allItems = new HashSet<>(16);
        this.getView().getParentView().getPageCache().put(LASTOPS,
                this.getView().getPageCache().get(LASTOPS));
        String itemId = (String) getView().getFormShowParameter().getCustomParams().get(ITEM_ID);
        // 父页面
        List<Object> context =
                (List<Object>) this.getView().getFormShowParameter().getCustomParams()
                        .get(CONTEXT);
        // The second context element lists the form's items; dropdown keys of every other item are
        // reserved, while the item being edited (matched by itemId) is skipped.
        if (context.size() >= 2 && context.get(1) instanceof List) {
            List<Map<String, Object>> formItems = (List<Map<String, Object>>) context.get(1);
            formItems.forEach((formItem) -> {
                List<Map<String, Object>> dropdownItems = (List<Map<String, Object>>) formItem.get("DropdownItems");
                if (dropdownItems == null || dropdownItems.isEmpty() || itemId.equals(formItem.get("Id"))) {return;}

                dropdownItems.forEach((item) -> {
                    if (item.containsKey("Key")) {allItems.add((String) item.get("Key"));}
                });
            });
        }
        String rootUrl = UrlService.getDomainContextUrl();
        List<DropdownItem> currItems = new ArrayList<>(10);
        IDataModel model = this.getModel();
        // Rows are read in grid order, and that order becomes each item's 1-based index.
        int rowCount = model.getEntryRowCount(entryKey);
        
        for (int i = 0; i < rowCount; i++) {
            DropdownItem item = new DropdownItem((String) model.getValue("fkey", i),
                    (String) model.getValue(TITLE, i), (String) model.getValue("fsubtitle", i),
                    (String) model.getValue(FOPERATION_KEY, i),
                    (String) model.getValue("fbackground", i), (String) model.getValue("flock", i),
                    (String) model.getValue("fvisible", i));
            String id = (String) model.getValue("fid", i);
            // Rows added in this dialog may have no id; the item keeps whatever id DropdownItem
            // assigns in that case.
            if (StringUtils.isNotBlank(id)) {
                item.setId(id);
            }
            String imageKey = (String) model.getValue(FIMAGE_KEY, i);
            // Removes the root URL prefix that was added for display, storing only the relative
            // image key.
            imageKey = StringUtils.substringAfter(imageKey, rootUrl);
            if (StringUtils.isBlank(item.getVisible())) {
                item.setVisible("");
            }
            // These Boolean fields are taken as stored in the row and not defaulted.
            item.setIsSwitch((Boolean) model.getValue("fisswitch", i));
            item.setIsMerge((Boolean) model.getValue("fismerge", i));
            item.setIsTheme((Boolean) model.getValue("fistheme", i));
            item.setImageKey(imageKey);
            item.setUploadable((Boolean) model.getValue("uploadable", i));
            // Example: the third row gets index 3.
            item.setIndex(i + 1);
            Object uploadconfigstr = model.getValue(UPLOAD_CONFIG, i);
            // A blank config string gives parseObject(null), and getUploadConfig then returns null
            // for that item.
            item.setUploadConfig(getUploadConfig(
                    JSON.parseObject(StringUtils.isNotBlank(uploadconfigstr) ? uploadconfigstr.toString() : null)));
            // 通用按钮
            if (allItems.contains(item.getKey())) {
                // Stops at the first clash and returns nothing to the parent. Example: keys
                // "a","b","a" report row 3.
                getView().showTipNotification(String.format(ResManager
                        .loadKDString("第%s行，标识已存在，请修改后再试。", "DropdownMenuEditPlugin_2", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            }
            
            // 上传按钮不能填写操作代码
            if (item.isUploadable() && StringUtils.isNotEmpty(item.getOperationKey())) {
                // An uploadable row with an operation key also stops the whole confirm and reports
                // its 1-based row.
                getView().showTipNotification(
                        String.format(ResManager.loadKDString(
                                "第%s行，“上传文件按钮”开启时，“操作代码”无需填写，请修改后再试。", "DropdownMenuEditPlugin_3", BOS_DESIGNER_PLUGIN), i + 1));
                return;
            }
            // The key is reserved only after both checks pass, so later rows are compared against
            // it.
            allItems.add(item.getKey());
            currItems.add(item);
        }
        // Wraps the items so DcJsonSerializer can write them as the typed "Items" collection of
        // DropdownMenuJsonSerializer.
        DropdownMenuJsonSerializer dropdownJson = new DropdownMenuJsonSerializer();
        dropdownJson.setItems(currItems);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(DropdownMenuJsonSerializer.class));
        // The binder is given only the wrapper's entity type; the item type comes from its
        // CollectionPropertyAttribute.
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo = serializer.serializeToMap(dropdownJson, null);
        Map<String, Object> para = new HashMap<>();
        para.put(ITEM_ID,
                this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType",
                this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName",
                this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        // Falls back to the raw item list if the serialized map has no "Items" entry.
        para.put(VALUE, mapCombo.containsKey("Items") ? mapCombo.get("Items") : currItems);
        // Returns itemId, metaType and propertyName with the value so the parent can tell which
        // property to update, then closes this dialog.
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private UploadOption getUploadConfig(JSONObject jsonObj) {
        // A null object yields a null option, meaning the item has no upload configuration.
        if (jsonObj == null) {
            return null;
        }
        UploadOption conf = new UploadOption();
        // fastjson's getBooleanValue and getIntValue give false and 0 for missing keys, so absent
        // settings become false or 0 rather than null.
        conf.setMultiple(jsonObj.getBooleanValue("Multiple"));
        conf.setSuffix(jsonObj.getString("Suffix"));
        conf.setLimitCount(jsonObj.getIntValue("LimitCount"));
        conf.setLimitSize(jsonObj.getIntValue("LimitSize"));
        conf.setUrl(jsonObj.getString("Url"));
        return conf;
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // If rows exist and none is selected, the first row is selected before the view changes.
        if (entryGrid.getSelectRows().length == 0 && this.getModel().getEntryRowCount(ENTRY_ENTITY) > 0) {
            entryGrid.selectRows(0, true);
        }
        String itemId = listboxEvent.getItemId();
        if ("table".equals(itemId)) {
            AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
            AbstractGrid.GridState state = grid.getEntryState();
            EntryViewType viewType = state.getEntryViewType();
            // Switches only when the view actually differs, then updates the server-side grid
            // state so it matches the client.
            if (EntryViewType.TiledView.equals(viewType)) {
                // 切换为表格视图
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod(this.entryKey, "switchGridView",
                        new Object[] {EntryViewType.GridView.getValue()});
                // Without this update, later clicks would compare against the old view type.
                state.setEntryViewType(EntryViewType.GridView);
            }
        } else if ("tile".equals(itemId)) {
            AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
            AbstractGrid.GridState state = grid.getEntryState();
            EntryViewType viewType = state.getEntryViewType();
            if (EntryViewType.GridView.equals(viewType)) {
                // 切换为平铺视图
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod(this.entryKey, "switchGridView",
                        new Object[] {EntryViewType.TiledView.getValue()});
                state.setEntryViewType(EntryViewType.TiledView);
            }
        }
    }

    /**
     * 用于序列化选中值的序列化类
     *
     */
    public static class DropdownMenuJsonSerializer {
        /**
         * Holds the items written by returnData; the annotated getter tells the serializer the
         * element type of the collection.
         */
        private List<DropdownItem> items = new ArrayList<>();
    
        @CollectionPropertyAttribute(collectionItemPropertyType = kd.bos.metadata.entity.commonfield.DropdownItem.class)
        public List<DropdownItem> getItems() {
            return items;
        }

        public void setItems(List<DropdownItem> items) {
            this.items = items;
        }
    }

    /**
     * 列表bar点击事件的处理
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Toolbar items reuse the same selectors as the field buttons; "btnadd" and unknown keys
        // do nothing here.
        switch (key) {
            case "foperationkey":
                showOperationSelector(evt);
                break;
            case "fimagekey":
                showImageSelector(evt);
                break;
            case "btnadd":
            default:
                break;
        }
    }

    /**
     * 切换到平铺视图
     */
    private void switchToTiledView() {
        // Marks the "tile" listbox item active, then switches the grid the same way listboxClick
        // does.
        Listbox listbox = (Listbox) this.getControl("listboxap");
        listbox.activeItem("tile");
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        AbstractGrid.GridState state = grid.getEntryState();
        EntryViewType viewType = state.getEntryViewType();
        // A grid already in tiled view is left as is.
        if (EntryViewType.GridView.equals(viewType)) {
            // 切换为平铺视图
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(this.entryKey, "switchGridView",
                    new Object[] {EntryViewType.TiledView.getValue()});
            state.setEntryViewType(EntryViewType.TiledView);
        }
    }


}
