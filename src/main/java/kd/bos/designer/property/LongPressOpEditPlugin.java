/*
 * Edits a designer property's list of long-press operation items in an entry grid and returns the
 * list to the parent form. On new data it fills the grid from the "value" custom parameter. It
 * then finds which item ids come from the base definition, locks their key and name cells, and
 * caches each inherited id's lock values as JSON in the page cache. Row clicks and the per-row
 * packaging of the lock column read that cache to toggle a toolbar item and to disable lock
 * options set upstream. The operation-key button opens a modal selector that fills the focused
 * row, and OK validates every row and returns serialized items with a joined alias.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.entity.commonfield.LongPressItem;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * Serves as both the form plugin and the grid's row click listener. The page cache entries
 * "oriDropdownItems_cache" and "currentRowIsLock" carry state between its event handlers.
 */
public class LongPressOpEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String Id_EntryEntity = "entryentity";
    private static final String Id_fID = "fid";
    private static final String Id_fKey = "fkey";
    private static final String Id_fName = "fname";
    private static final String Id_fOpKey = "foperationkey";
    private static final String Id_fVisible = "fvisible";
    private static final String Id_fLock = "flock";
    private static final String Id_Btnok = "btnok";
    private static final String FormId_Ope = "ide_operationselect";
    private static final String ActionId_SelectOpe = "operationselect";
    private static final String CONTEXT = "context";
    private static final String VALUE = "value";
    private static final String OpName = "opName";
    /**
     * Holds the same key as Id_fLock; it is used where the lock column is addressed as a grid
     * control rather than as a model field.
     */
    private static final String KEY_LOCK = "flock";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void initialize() {
        // Both listeners go on the same grid: row clicks drive toolbar enabling, and package-data
        // events rebuild the lock column's options for each row.
        EntryGrid entryGrid = this.getControl(Id_EntryEntity);
        entryGrid.addRowClickListener(this);

        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    private void handlePackageDataEvent(PackageDataEvent packageDataEvent){
        Object ctl = packageDataEvent.getSource();
        int rowIndex = packageDataEvent.getRowIndex();
        // Only the lock column's cells get a custom combo list; every other packaged cell keeps
        // its default options.
        if (ctl instanceof Control && KEY_LOCK.equals(((Control) ctl).getKey())) {
            // This cache is written by initBaseProps during afterCreateNewData, so packaging
            // relies on that step having run first.
            String itemsCache = this.getPageCache().get("oriDropdownItems_cache");
            Map<String, List<String>> map = SerializationUtils.fromJsonString(itemsCache, Map.class);
            packageDataEvent.setComboList(getComboItemsForMultiCombo(rowIndex, map));
        }
    }

    private List<Object> getComboItemsForMultiCombo(int rowIndex, Map<String, List<String>> map){
        // The row's id is the key into the inherited-lock map; rows added in the designer have ids
        // that are not in the map, so all of their options stay enabled.
        String id = (String) this.getModel().getValue(Id_fID, rowIndex);
        boolean newDisable = false, editDisable = false, viewDisable = false, submitDisable = false, auditDisable = false;
        // For example, with map {"a1": ["edit", "audit"]} and this row's id "a1", the edit and
        // audit options come back disabled and new, view and submit stay selectable.
        if (map.containsKey(id)) {
            List<String> locks = map.get(id);
            if (locks.contains("new")) {
                newDisable = true;
            }
            if (locks.contains("edit")) {
                editDisable = true;
            }
            if (locks.contains("view")) {
                viewDisable = true;
            }
            if (locks.contains("submit")) {
                submitDisable = true;
            }
            if (locks.contains("audit")) {
                auditDisable = true;
            }
        }
        // Always returns the same five options in a fixed order; only their disabled flags vary
        // from row to row.
        return Arrays.asList(createComboItem(ResManager.loadKDString("新增锁定", "DropdownMenuEditPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]), "new", newDisable),
                createComboItem(ResManager.loadKDString("修改锁定", "DropdownMenuEditPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]), "edit", editDisable),
                createComboItem(ResManager.loadKDString("查看锁定", "DropdownMenuEditPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]), "view", viewDisable),
                createComboItem(ResManager.loadKDString("提交锁定", "DropdownMenuEditPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]), "submit", submitDisable),
                createComboItem(ResManager.loadKDString("审核锁定", "DropdownMenuEditPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]), "audit", auditDisable));
    }

    private ComboItem createComboItem(String localeString, String value, boolean disable){
        ComboItem item = new ComboItem(new LocaleString(localeString), value);
        item.setDisable(disable);
        return item;
    }

    @Override
    public void afterBindData(EventObject e) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Marks the lock column editor as having dynamic options, so the client uses the per-row
        // combo lists built in handlePackageDataEvent.
        clientViewProxy.invokeControlMethod(Id_EntryEntity, "setColEditorProp",
                new Object[]{KEY_LOCK, "isDynamicOption", true});

        EntryGrid grid = this.getView().getControl(Id_EntryEntity);
        // Sorting and filtering are turned off on the lock column, whose option list differs from
        // row to row.
        grid.setColumnProperty(KEY_LOCK, "sort", false);
        grid.setColumnProperty(KEY_LOCK, "filter", false);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String id = (String) this.getModel().getValue(Id_fID, evt.getRow());
        String itemsCache = this.getPageCache().get("oriDropdownItems_cache");
        // Any id present in the cached map counts as inherited, even when its lock set is empty.
        Map<String, List<String>> idSet = SerializationUtils.fromJsonString(itemsCache, Map.class);
        String isLock = "false";
        if (idSet.containsKey(id)) {
            // Disables the "baritemap" toolbar item for inherited rows and enables it for the
            // others.
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritemap"});
            isLock = "true";
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"baritemap"});
        }
        // Stored as the text "true" or "false" so that showOperationSelector can pass it to the
        // selector as "isLock".
        this.getPageCache().put("currentRowIsLock", isLock);
    }

    /**
     * For rows whose id exists in the base definition, the key and name cells are disabled. The
     * lockIndexes array is sized by the number of inherited ids; only the k slots filled are used.
     */
    private void initLockRows(List<Map<String, Object>> items) {
        EntryGrid grid = this.getControl(Id_EntryEntity);
        // Also writes the page cache that row clicks and lock-column packaging read later.
        Map<String, Set<String>> idSet = initBaseProps();
        if (!idSet.isEmpty()) {
            int i = 0;
            int j;
            int k = 0;
            int[] lockIndexes = new int[idSet.size()];
            for (Map<String, Object> item : items) {
                // The position i in items is used as the grid row index, which matches the rows
                // loadLongPressConfigItems created from the same list in the same order.
                if (idSet.containsKey((String) item.get("Id"))) {
                    lockIndexes[k++] = i;
                }
                i++;
            }
            for (j = 0; j < k; j++) {
                int lockIndex = lockIndexes[j];
                this.getView().setEnable(Boolean.FALSE, lockIndex, new String[]{Id_fKey, Id_fName});
                // Sends the same "sx" false setting to the operation-key column once for each
                // locked row, so repeating it changes nothing.
                setEntryFieldSX(Id_EntryEntity, Id_fOpKey);
            }
        }
    }

    /**
     * Builds a map from each inherited long-press item id to its set of lock values, and caches it
     * as JSON under "oriDropdownItems_cache". When the context's first element is neither a List
     * nor a Map, it returns an empty map and caches an empty map.
     */
    private Map<String, Set<String>> initBaseProps() {
        // The context's first element is either a list of maps, in which case the first map's "Id"
        // is used, or a single map with its own "Id".
        List<Object> context = (List) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        String itemId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        String mainEntityId;
        if (context.get(0) instanceof List) {
            List<Map<String, Object>> listCustData = (List) context.get(0);
            mainEntityId = (String) listCustData.get(0).get("Id");
        } else if (context.get(0) instanceof Map) {
            Map<String, Object> listCustData = (Map<String, Object>) context.get(0);
            mainEntityId = (String) listCustData.get("Id");
        } else {
            this.getPageCache().put("oriDropdownItems_cache", SerializationUtils.toJsonString(new HashMap<>(16)));
            return Collections.emptyMap();
        }

        Set<String> oriDropdownItems = ExtensibleDao.getBasePropIds(getView().getPageCache(), MetaCategory.Form, mainEntityId, itemId, "LongPressOperation", false,
                lockItems -> {
            Set<String> strings = new HashSet<>(8);
            List<LongPressItem> dis = (List<LongPressItem>)lockItems;
            for (LongPressItem di : dis) {
                strings.add(String.format("%1$s@_@%2$s", di.getId(), di.getLock()));
            }
            return strings;
        });
        Map<String, Set<String>> map = new HashMap<>(16);
        String str;
        if (StringUtils.isNotBlank(oriDropdownItems)) {
            for (String s : oriDropdownItems) {
                String[] split;
                Set<String> ss = new HashSet<>(10);
                str = s;
                // For example, "a1@_@edit,audit" becomes key "a1" with set {edit, audit}. "a1@_@"
                // splits to just ["a1"], because String.split drops the trailing empty part, so
                // "a1" maps to an empty set.
                split = str.split("@_@");
                if (split.length > 1 && StringUtils.isNotBlank(split[1])) {
                    ss = new HashSet<>(Arrays.asList(split[1].split(",")));
                }
                map.put(split[0], ss);
            }
        }
        this.getPageCache().put("oriDropdownItems_cache", SerializationUtils.toJsonString(map));

        return map;
    }

    private void setEntryFieldSX(String entryKey, String fldKey) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp",
                new Object[]{fldKey, "sx", false});
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{Id_Btnok});
        // The operation-key field is a button-edit, and its button clicks are routed to click()
        // together with the OK button.
        TextEdit opeKey = this.getControl(Id_fOpKey);
        opeKey.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadLongPressConfigItems();
    }

    private void loadLongPressConfigItems() {
        Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        List<Map<String, Object>> items = (List) value;
        if (items != null && !items.isEmpty()) {
            IDataModel model = this.getModel();
            // One new row is created per incoming item, and each value is written to the index
            // batchCreateNewEntryRow returned for it.
            int[] rowIndex = model.batchCreateNewEntryRow(Id_EntryEntity, items.size());
            int i = 0;
            for (Map<String, Object> item : items) {
                model.setValue(Id_fID, item.get("Id"), rowIndex[i]);
                model.setValue(Id_fKey, item.get("Key"), rowIndex[i]);
                model.setValue(Id_fName, item.get("Name"), rowIndex[i]);
                model.setValue(Id_fOpKey, item.get("OpKey"), rowIndex[i]);
                model.setValue(Id_fVisible, item.get("Visible"), rowIndex[i]);
                model.setValue(Id_fLock, item.get("Lock"), rowIndex[i]);
                ++i;
            }
        }
        // Runs even when there are no items, so the inherited-lock cache is still written.
        initLockRows(items);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case Id_Btnok:
                this.returnData();
                break;
            case Id_fOpKey:
                this.showOperationSelector();
                break;
            default:
        }
    }

    private void showOperationSelector() {
        FormShowParameter parameter = new FormShowParameter();
        List<Object> context = (List) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(FormId_Ope);
        // The isLock flag comes from the last clicked row. If no row has been clicked yet, the
        // cache may hold no value.
        parameter.setCustomParam("isLock", this.getPageCache().get("currentRowIsLock"));
        parameter.setCustomParam("bizext", this.getView().getFormShowParameter().getCustomParam("bizext"));
        parameter.setCustomParam(CONTEXT, context);
        parameter.setCloseCallBack(new CloseCallBack(this, ActionId_SelectOpe));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null result means the selector closed without a choice, so the row is left unchanged.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        IDataModel model = this.getModel();
        AbstractGrid grid = ((AbstractGrid) this.getView().getControl("entryentity"));
        // The result goes to the grid's focused row, which is the row whose operation-key button
        // opened the selector.
        int rowIndex = grid.getEntryState().getFocusRow();
        switch (actionId) {
            case ActionId_SelectOpe:
                Object data = evt.getReturnData();
                if (data instanceof Map) {
                    // The chosen operation's value fills both the operation key and the item key.
                    // For example, {value: "save", opName: "Save"} sets fopkey and fkey to "save"
                    // and fname to "Save".
                    model.setValue(Id_fOpKey, ((Map) data).get(VALUE), rowIndex);
                    model.setValue(Id_fKey, ((Map) data).get(VALUE), rowIndex);
                    model.setValue(Id_fName, ((Map) data).get(OpName), rowIndex);
                } else {
                    // A list result is taken as a multi-pick, and only its first entry is used.
                    model.setValue(Id_fOpKey, ((Map) ((List) data).get(0)).get(VALUE), rowIndex);
                    model.setValue(Id_fKey, ((Map) ((List) data).get(0)).get(VALUE), rowIndex);
                    model.setValue(Id_fName, ((Map) ((List) data).get(0)).get(OpName), rowIndex);
                }
                break;
            default:
        }
    }

    private void returnData() {
        Set<String> allKeys = new HashSet<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(Id_EntryEntity);
        for (int i = 0; i < rowCount; ++i) {
            String id = (String) model.getValue(Id_fID, i);
            String key = (String) model.getValue(Id_fKey, i);
            String name = (String) model.getValue(Id_fName, i);
            String opKey = (String) model.getValue(Id_fOpKey, i);
            String visible = (String) model.getValue(Id_fVisible, i);
            String lock = (String) model.getValue(Id_fLock, i);
            // Validation stops at the first failing row, shows its 1-based number and returns
            // without closing, so nothing is sent to the parent.
            if (StringUtils.isBlank(key)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写第%d行：“标识”。", "LongPressOpEditPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return;
            }
            if (StringUtils.isBlank(name)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写第%d行：“名称”。", "LongPressOpEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return;
            }
            // Keys must be unique across all rows, and the duplicate check covers only rows
            // already seen in this loop.
            if (allKeys.contains(key)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%d行“标识”已存在，请修改。", "LongPressOpEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]), i + 1));
                return;
            }
            allKeys.add(key);
            // The sequence number is the 1-based row position, so the grid order becomes the saved
            // order.
            LongPressItem item = new LongPressItem(id, key, name, opKey, visible, lock, i + 1);
            // The binder always resolves to LongPressItem's entity type whatever type name the
            // serializer asks about, so each row serializes as that type.
            final DcJsonSerializer serializer = new DcJsonSerializer(new DcBinder() {
                @Override
                public IDataEntityType tryBindToType(String typeName, Map<String, String> props) {
                    return OrmUtils.getDataEntityType(LongPressItem.class);
                }
            });
            items.add(serializer.serializeToMap(item, null));
        }
        Map<String, Object> retData = new HashMap<>();
        // These three values are copied unchanged from the opening parameters, so the parent can
        // match the result to the property it edited.
        retData.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        retData.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        retData.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        retData.put(VALUE, items);
        retData.put("alias", getAlias(items));
        this.getView().returnDataToParent(retData);
        this.getView().close();
    }

    private String getAlias(List<Map<String, Object>> items) {
        if (items != null && !items.isEmpty()) {
            StringBuilder alias = new StringBuilder();
            for (Map<String, Object> item : items) {
                // Nothing is added before the first name and "; " goes before each later one. For
                // example, names "Copy" and "Share" give "Copy; Share". Each serialized item must
                // have a non-null "Name" entry.
                alias.append(alias.length() == 0 ? alias.toString() : "; ").append(item.get("Name").toString());
            }
            return alias.toString();
        } else {
            // An empty or null list yields a single space rather than an empty string.
            return " ";
        }
    }
}
