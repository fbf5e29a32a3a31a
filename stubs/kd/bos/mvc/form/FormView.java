// Stand-in for the platform's form engine and view: opens a form from its view definition
// (forms/<formId>.json), creates its model, controls and plug-ins, fires their events in the
// platform's order, and records on the session everything a user would see.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.upload.UploadOption;

/**
 * Opens forms from JSON definitions on the class path and keeps bill data in an in-memory store,
 * where the platform reads form metadata from its metadata store and bills from a database.
 * Client-facing calls such as messages, confirms, visibility and downloads only add entries to the
 * session's record and never reach a browser.
 */
public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.field." };

    private final FormShowParameter parameter;
    private final FormView parent;
    private final JSONObject definition;
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, MessageBoxClosedEvent> confirms = new HashMap<>();
    private AbstractFormDataModel model;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent, JSONObject definition) {
        this.parameter = parameter;
        this.parent = parent;
        this.definition = definition;
    }

    /** The view definition of a form, or null when no job opens that form. */
    public static JSONObject loadDefinition(String formId) {
        // Definitions are classpath resources, not deployed metadata, and OrderedField keeps the
        // JSON's key order for fields, controls and plug-ins.
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a form as the platform does; a form with no definition opens empty, with no plug-ins. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if ((parameter.getFormId() == null || "bos_list".equals(parameter.getFormId())) && parameter instanceof ListShowParameter
                && loadDefinition(((ListShowParameter) parameter).getBillFormId()) != null) {
            parameter.setFormId(((ListShowParameter) parameter).getBillFormId()); // the list of that bill form, where it has one
        }
        JSONObject def = loadDefinition(parameter.getFormId());
        FormView view = def != null && def.containsKey("tree") ? new TreeListView(parameter, parent, def)
                : def != null && def.containsKey("list") ? new ListView(parameter, parent, def)
                : new FormView(parameter, parent, def == null ? new JSONObject() : def);
        parameter.setPageId(SessionManager.getCurrent().register(view));
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        parameter.setRootPageId(parent == null ? parameter.getPageId() : parent.getFormShowParameter().getRootPageId());
        view.build(def != null);
        if (view instanceof ListView) {
            ((ListView) view).listenToolbar();
            ((ListView) view).refresh();
        }
        return view;
    }

    private void build(boolean defined) {
        DynamicObjectType type = new BillEntityType(parameter.getFormId());
        JSONObject fields = definition.getJSONObject("fields");
        JSONObject combos = definition.getJSONObject("combos");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.addProperty(combos != null && combos.containsKey(f.getKey())
                        ? new ComboProp(f.getKey(), f.getValue(), combos.getJSONObject(f.getKey()))
                        : simpleProperty(f.getKey(), f.getValue()));
            }
        }
        JSONObject basedata = definition.getJSONObject("basedata");
        if (basedata != null) {
            for (Map.Entry<String, Object> f : basedata.entrySet()) {
                if (!inEntry(f.getKey())) {
                    type.addProperty(new BasedataProp(f.getKey(), f.getValue().toString()));
                }
            }
        }
        if (definition.containsKey("entity")) {
            type.addProperty(new DynamicSimpleProperty("id", Long.class, 0L));
        }
        JSONObject entries = definition.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                DynamicObjectType rowType = new EntryType(e.getKey());
                for (Map.Entry<String, Object> f : ((JSONObject) e.getValue()).entrySet()) {
                    rowType.addProperty(basedata != null && basedata.containsKey(f.getKey())
                            ? new BasedataProp(f.getKey(), basedata.getString(f.getKey()))
                            : simpleProperty(f.getKey(), f.getValue()));
                }
                type.addProperty(new DynamicCollectionProperty(e.getKey(), rowType));
            }
        }
        model = new AbstractFormDataModel(type, this::firePropertyChanged) {
            @Override
            protected void afterRowsChanged(String entryKey, List<DynamicObject> before) {
                if (controls.get(entryKey) instanceof AbstractGrid) {
                    ((AbstractGrid) controls.get(entryKey)).follow(before, getEntryEntity(entryKey));
                }
            }

            @Override
            protected void afterMoveEntry(AfterMoveEntryEventArgs e, boolean up) {
                plugins.forEach(p -> {
                    if (up) {
                        p.afterMoveEntryUp(e);
                    } else {
                        p.afterMoveEntryDown(e);
                    }
                });
            }
        };
        JSONObject ctrls = definition.getJSONObject("controls");
        if (ctrls != null) {
            for (Map.Entry<String, Object> c : ctrls.entrySet()) {
                Control control = (Control) instantiate(c.getValue().toString(), CONTROL_PACKAGES);
                control.setKey(c.getKey());
                control.setView(this);
                controls.put(c.getKey(), control);
            }
        }
        List<Object> names = definition.getJSONArray("plugins");
        if (names != null) {
            for (Object name : names) {
                plugins.add((IFormPlugin) instantiate(name.toString(), new String[] { "" }));
            }
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = parameter.getCustomParam("pkId");
        // The bill is looked up in the in-memory store rather than a database, and a pkId with no
        // stored row opens as new data.
        DynamicObject row = pk == null ? null : MemoryStore.get().find(definition.getString("entity"), pk);
        if (row != null) {
            model.loadData(row);
            plugins.forEach(p -> p.afterLoadData(e));
        } else {
            model.createNewData();
            // values set while the new data is made fire no propertyChanged
            model.beginInit();
            plugins.forEach(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        bindData();
    }

    /**
     * A new request of the client: the platform makes the form's plug-ins anew, and they register their
     * listeners again over the view's page cache and controls.
     */
    public void request() {
        controls.values().forEach(Control::clearListeners);
        plugins.clear();
        for (Object name : definition.getJSONArray("plugins")) {
            plugins.add((IFormPlugin) instantiate(name.toString(), new String[] { "" }));
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
    }

    private void bindData() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).packageData());
        // a grid shown with rows and no focused row focuses its first, which becomes the entry's current row
        controls.values().stream().filter(c -> c instanceof AbstractGrid && ((AbstractGrid) c).getEntryState().getFocusRow() == 0)
                .forEach(c -> model.setEntryCurrentRowIndex(c.getKey(), 0));
    }

    /** Whether a field of the definition belongs to one of its entries. */
    private boolean inEntry(String field) {
        JSONObject entries = definition.getJSONObject("entries");
        for (Object fields : entries == null ? new ArrayList<>() : entries.values()) {
            if (((JSONObject) fields).containsKey(field)) {
                return true;
            }
        }
        return false;
    }

    /** The stored entity the form's data belongs to (the "entity" of a bill form's definition). */
    protected String entityNumber() {
        return definition.getString("entity");
    }

    /** The data entities an operation acts on: the form's own data. */
    protected List<DynamicObject> operationData() {
        return new ArrayList<>(Arrays.asList(model.getDataEntity()));
    }

    /**
     * A user's operation: the operation of the view definition (or of the entity's bill form) with
     * this key. The plug-ins may cancel it before; its service plug-ins run around the work with the
     * data entities; the plug-ins are told after. Null when it was cancelled.
     */
    public OperationResult invokeOperation(String opKey) {
        JSONObject ops = definition.getJSONObject("operations");
        if (ops == null || !ops.containsKey(opKey)) {
            JSONObject bill = loadDefinition(entityNumber());
            ops = bill == null ? null : bill.getJSONObject("operations");
        }
        if (ops == null || !ops.containsKey(opKey)) {
            throw new IllegalArgumentException("no operation " + opKey + " on " + parameter.getFormId());
        }
        JSONObject op = ops.getJSONObject(opKey);
        String type = op.getString("type");
        FormOperate operate = "delete".equals(type) ? new Delete(type, opKey) : "refresh".equals(type) ? new Refresh(type, opKey)
                : "enable".equals(type) || "disable".equals(type) ? new StatusConvert(type, opKey)
                : "donothing".equals(type) ? new Donothing(type, opKey) : new FormOperate(type, opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        record("operation", "key", opKey, "done", !before.isCancel());
        if (before.isCancel()) {
            return null;
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        operationData().forEach(r -> rows.add(new ExtendedDataEntity(r)));
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        List<Object> names = op.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            services.add((AbstractOperationServicePlugIn) instantiate(names.get(i).toString(), new String[] { "" }));
        }
        // Only these two events reach the service plug-ins; the platform's other service events,
        // such as adding validators, are not fired here, so no validation runs.
        services.forEach(s -> s.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, rows)));
        execute(type, op, rows);
        services.forEach(s -> s.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, rows)));
        OperationResult result = new OperationResult();
        // Every row counts as a success, so this method never reports failed rows or validation
        // errors as the platform's result can.
        rows.forEach(r -> result.getSuccessPkIds().add(r.getBillPkId()));
        rows.stream().filter(r -> r.getDataEntity().containsProperty("billno"))
                .forEach(r -> result.getBillNos().put(r.getBillPkId(), r.getDataEntity().getString("billno")));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private void execute(String type, JSONObject op, List<ExtendedDataEntity> rows) {
        EventObject e = new EventObject(this);
        // Only these operation types change the model or the store; any other type, such as submit
        // or audit, does no work on the data here.
        switch (type) {
            case "save":
                rows.forEach(r -> store(r.getDataEntity()));
                model.setDataChanged(false);
                break;
            case "delete":
                rows.forEach(r -> MemoryStore.get().delete(entityNumber(), new QFilter[] { new QFilter("id", "=", r.getBillPkId()) }));
                break;
            case "enable":
            case "disable":
                rows.forEach(r -> {
                    r.getDataEntity().set(op.getString("field"), op.get("value"));
                    store(r.getDataEntity());
                });
                break;
            case "newentry":
                int row = model.createNewEntryRow(op.getString("entry"));
                if (controls.get(op.getString("entry")) instanceof AbstractGrid) {
                    ((AbstractGrid) controls.get(op.getString("entry"))).selectRows(row);
                }
                AfterAddRowEventArgs added = new AfterAddRowEventArgs(model.getProperty(op.getString("entry")),
                        new RowDataEntity[] { new RowDataEntity(row, model.getEntryRowEntity(op.getString("entry"), row)) });
                plugins.forEach(p -> p.afterAddRow(added));
                break;
            case "deleteentry":
                model.deleteEntryRows(op.getString("entry"), ((EntryGrid) requireControl(op.getString("entry"))).getSelectRows());
                break;
            case "new":
                model.createNewData();
                plugins.forEach(p -> p.afterCreateNewData(e));
                bindData();
                break;
            case "copy":
                model.copyData();
                plugins.forEach(p -> p.afterCopyData(e));
                bindData();
                break;
            default:
                break;
        }
    }

    /** Stores a copy of a data entity as a row of the form's entity; a new row's id is written back. */
    private void store(DynamicObject data) {
        DynamicObject row = new DynamicObject(MemoryStore.get().typeOf(entityNumber()));
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                row.set(p.getName(), data.get(p));
            } else { // entry rows are stored as copies
                kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(new EntryType(p.getName()), row);
                for (DynamicObject r : (kd.bos.dataentity.entity.DynamicObjectCollection) data.get(p)) {
                    DynamicObject copy = rows.addNew();
                    r.getDynamicObjectType().getProperties().forEach(f -> copy.set(f.getName(), r.get(f)));
                }
                row.set(p.getName(), rows);
            }
        }
        MemoryStore.get().save(entityNumber(), row);
        data.set("id", convertId(data, row.getPkValue()));
    }

    private static Object convertId(DynamicObject data, Object id) {
        IDataEntityProperty p = data.getDynamicObjectType().getProperty("id");
        return p != null && p.getPropertyType() == Long.class && id instanceof Number ? ((Number) id).longValue() : id;
    }

    /** A user opens the picker (F7) of a base data field and, when pick is given, picks that row. */
    public void f7(String key, Object pick) {
        ((BasedataEdit) requireControl(key)).fireF7(pick);
    }

    /** As f7, reached by another client method than a click on the button (e.g. a search). */
    public void f7(String key, Object pick, String sourceMethod) {
        ((BasedataEdit) requireControl(key)).fireF7(pick, sourceMethod);
    }

    /** A user ends a selection in a mobile list control: the listed rows with these ids. */
    public void endSelect(String key, List<Object> ids) {
        ((MobileList) requireControl(key)).fireEndSelect(ids);
    }

    /** A value a user types into a field (of an entry row): the plug-ins may refuse it before it reaches the model. */
    public void postBack(String key, Object value, int row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(requireControl(key), key, value, row);
        plugins.forEach(p -> p.beforeFieldPostBack(e));
        record("postBack", "key", key, "value", value, "row", row, "done", !e.isCancel());
        if (!e.isCancel()) {
            if (model.entryKeyOf(key) != null) {
                model.setEntryCurrentRowIndex(model.entryKeyOf(key), row);
            }
            model.setValue(key, value, row);
        }
    }

    /** A user's click (or double click) on a row of an entry grid. */
    public void rowClick(String key, int row, boolean dbl) {
        ((EntryGrid) requireControl(key)).fireRowClick(row, dbl);
    }

    /** A user's click (or double click) on a node of a tree. */
    public void treeNodeClick(String key, String nodeId, boolean dbl) {
        ((TreeView) requireControl(key)).fireNodeClick(nodeId, dbl);
    }

    /** A user checks or unchecks a node of a tree. */
    public void treeNodeCheck(String key, String nodeId, boolean checked) {
        ((TreeView) requireControl(key)).fireNodeCheck(nodeId, checked);
    }

    /** A user's click on the hyperlink of a field in a row of an entry grid. */
    public void hyperLinkClick(String key, String fieldName, int row) {
        ((EntryGrid) requireControl(key)).fireHyperLinkClick(fieldName, row);
    }

    private static DynamicSimpleProperty simpleProperty(String key, Object defaultValue) {
        if (defaultValue instanceof Map) {
            return new MuliLangTextProp(key);
        }
        return new DynamicSimpleProperty(key, defaultValue == null ? Object.class : defaultValue.getClass(), defaultValue);
    }

    private static Object instantiate(String name, String[] packages) {
        for (String pkg : packages) {
            try {
                return Class.forName(name.contains(".") ? name : pkg + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no class " + name);
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (IFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    /** Records what a user sees: the action and its details, tagged with this form's id. */
    public void record(String action, Object... details) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("view", parameter.getFormId());
        entry.put("do", action);
        for (int i = 0; i + 1 < details.length; i += 2) {
            entry.put(details[i].toString(), details[i + 1]);
        }
        SessionManager.getCurrent().getShown().add(entry);
    }

    /** Whether user actions go to this view: open, from a definition, and not inside another form. */
    public boolean isActionTarget() {
        return !closed && !definition.isEmpty() && parameter.getOpenStyle().getShowType() != ShowType.InContainer;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** A user's click on a cell of an entry grid. */
    public void cellClick(String key, String fieldKey, int row) {
        ((EntryGrid) requireControl(key)).fireCellClick(fieldKey, row);
    }

    /** A user selects a page of a tab control. */
    public void tabSelect(String key, String tabKey) {
        ((Tab) requireControl(key)).fireTabSelected(tabKey);
    }

    /** The browser answers a client call (such as a local storage read) of the plug-ins. */
    public void clientCallBack(String name, Map<String, Object> param) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name, param);
        plugins.forEach(p -> p.clientCallBack(e));
    }

    /** A custom event the client raises on a control of this view. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(this, key, eventName, eventArgs);
        plugins.forEach(p -> p.customEvent(e));
    }

    /** A user's click on a control. */
    public void click(String key) {
        requireControl(key).fireClick();
    }

    /** A user's click on an item of a toolbar; unless cancelled, the operation the definition's "items" names for it runs. */
    public void itemClick(String toolbarKey, String itemKey) {
        JSONObject items = definition.getJSONObject("items");
        if (requireControl(toolbarKey).fireItemClick(itemKey) && items != null && items.containsKey(itemKey)) {
            invokeOperation(items.getString(itemKey));
        }
    }

    /** Files a user uploaded through a control. */
    public void upload(String key, Object[] urls, Object[] names) {
        requireControl(key).fireUpload(urls, names);
    }

    private Control requireControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + parameter.getFormId());
        }
        return c;
    }

    /** The open form that was shown with this close callback, newest first; it returns data and closes. */
    public static boolean closeWithData(String actionId, Object data) {
        List<FormView> views = SessionManager.getCurrent().getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            FormView v = views.get(i);
            CloseCallBack cb = v.parameter.getCloseCallBack();
            if (!v.closed && cb != null && actionId.equals(cb.getActionId())) {
                v.returnData = data;
                v.close();
                return true;
            }
        }
        return false;
    }

    /** A user answers the newest open confirm with this callback id; false when there is none. */
    public static boolean answerConfirm(String callbackId, MessageBoxResult result) {
        List<FormView> views = SessionManager.getCurrent().getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            FormView v = views.get(i);
            MessageBoxClosedEvent e = v.confirms.remove(callbackId);
            if (e != null) {
                MessageBoxClosedEvent answer = new MessageBoxClosedEvent(v, callbackId, result, e.getCustomVaule());
                if (e.getSource() instanceof IFormPlugin) {
                    ((IFormPlugin) e.getSource()).confirmCallBack(answer);
                } else {
                    v.plugins.forEach(p -> p.confirmCallBack(answer));
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue) {
        // The confirm is only recorded and kept by callback id; no dialog appears, and the reply
        // arrives only through answerConfirm.
        record("showConfirm", "text", msg, "callbackId", listener.getCallBackId(), "customValue", customValue);
        confirms.put(listener.getCallBackId(), new MessageBoxClosedEvent(listener.getPlugin() != null ? listener.getPlugin() : this, listener.getCallBackId(), null, customValue));
    }

    @Override
    public void download(String url) {
        record("download", "url", url);
    }

    @Override
    public String getEntityId() {
        return definition.getString("entity");
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IDataModel.class) {
            return (T) model;
        }
        if (type == IClientViewProxy.class) {
            return (T) new ClientViewProxy(this);
        }
        if (type == IFormController.class) {
            return (T) new FormController(this);
        }
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        // Any other service type gives null in this class.
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility changes are only recorded and are not applied to the controls.
        record("setVisible", "visible", visible, "keys", Arrays.asList(keys));
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        record("executeClientCommand", "command", command, "args", Arrays.asList(args));
    }

    @Override
    public void addClientCallBack(String name, int delay) {
        record("addClientCallBack", "name", name, "delay", delay);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable", "enable", enable, "keys", Arrays.asList(keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("setEnable", "enable", enable, "row", row, "keys", Arrays.asList(keys));
    }

    @Override
    public void showMessage(String text) {
        // Messages are only recorded, and the same holds for the notification calls below.
        record("showMessage", "text", text);
    }

    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        record("showMessage", "text", text, "detail", detail, "type", String.valueOf(type));
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options) {
        record("showConfirm", "text", text, "options", String.valueOf(options));
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        record("showConfirm", "text", text, "options", String.valueOf(options), "callbackId", callBack.getCallBackId());
        confirms.put(callBack.getCallBackId(), new MessageBoxClosedEvent(callBack.getPlugin() != null ? callBack.getPlugin() : this, callBack.getCallBackId(), null, null));
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", "to", view.getFormShowParameter().getFormId(), "pageId", view.getPageId());
    }

    @Override
    public void showErrorNotification(String text) {
        record("showErrorNotification", "text", text);
    }

    @Override
    public void showTipNotification(String text) {
        record("showTipNotification", "text", text);
    }

    @Override
    public void showTipNotification(String text, Integer duration) {
        record("showTipNotification", "text", text, "duration", duration);
    }

    @Override
    public void showSuccessNotification(String text) {
        record("showSuccessNotification", "text", text);
    }

    @Override
    public void showSuccessNotification(String text, Integer duration) {
        record("showSuccessNotification", "text", text, "duration", duration);
    }

    @Override
    public void openUrl(String url) {
        record("openUrl", "url", url);
    }

    @Override
    public void updateView(String key) {
        record("updateView", "key", key);
    }

    @Override
    public void updateView(String key, int row) {
        record("updateView", "key", key, "row", row);
    }

    @Override
    public void showForm(FormShowParameter p) {
        record("showForm", "formId", p.getFormId(), "showType", String.valueOf(p.getOpenStyle().getShowType()),
                "params", new LinkedHashMap<>(p.getCustomParams()));
        // The child form opens at once, within this call, and is registered in the same session.
        open(p, this);
    }

    @Override
    public void showUpload(UploadOption option, String callbackKey) {
        // No upload dialog appears; uploaded files arrive later only through upload.
        record("showUpload", "key", callbackKey, "title", option.getTitle(), "suffix", option.getSuffix(),
                "multiple", option.isMultiple());
    }

    @Override
    public void returnDataToParent(Object data) {
        record("returnDataToParent", "data", data);
        // The data is kept on this view and reaches the parent only when the view closes, through
        // the close callback.
        returnData = data;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        closed = true;
        record("close");
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null && cb.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        record("updateControlMetadata", "key", key, "config", config);
    }

    private static class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public void put(Map<String, String> all) {
            values.putAll(all);
        }

        @Override
        public Map<String, String> getAll() {
            return new HashMap<>(values);
        }
    }
}
