// Stand-in for the platform's list view: lists the stored rows of its entity ("list" in the view
// definition, else its show parameter's form) that meet the plug-ins' filters and those of its show parameter,
// keeps the user's selection and focused row, and runs list operations on it (toolbar items name them in "items");
// a list of the rows of an entry ("entry") lists and selects those entry rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<Object> listed = new ArrayList<>();
    private final JSONObject items;
    private Object focusRowPkId;
    private boolean needRefreshTree = true;
    /** For a list of the rows of an entry ("entry" in the definition): the listed entry rows' ids and their rows' ids. */
    private final String entryKey;
    private final Map<Object, Object> entryLines = new LinkedHashMap<>();

    public ListView(FormShowParameter parameter, FormView parent, JSONObject definition) {
        super(parameter, parent, definition);
        String list = definition.getString("list");
        // a generic list form ("list": "") lists the entity its show parameter names
        billFormId = (list == null || list.isEmpty()) && parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getBillFormId() : list;
        items = definition.getJSONObject("items");
        entryKey = definition.getString("entry");
    }

    /** Whether a refresh of the list rebuilds a tree beside it. */
    public boolean isNeedRefreshTree() {
        return needRefreshTree;
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The row the user last clicked or selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRowPkId == null ? null : new ListSelectedRow(focusRowPkId);
    }

    @Override
    public void clearSelection() {
        selected.clear();
        record("clearSelection");
    }

    /** The root control of the list form: keyed by the form id. */
    @Override
    public Control getRootControl() {
        Control root = new Control();
        root.setKey(getFormShowParameter().getFormId());
        return root;
    }

    /**
     * A user's click on a toolbar item of the list: the list plug-ins hear it (before and after,
     * a cancel stops it), then the operation the definition's "items" names for it runs.
     */
    @Override
    public void itemClick(String toolbarKey, String itemKey) {
        if (items == null) {
            super.itemClick(toolbarKey, itemKey);
            return;
        }
        Control bar = getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, itemKey);
        getPlugins().stream().filter(p -> p instanceof ItemClickListener).forEach(p -> ((ItemClickListener) p).beforeItemClick(before));
        if (before.isCancel()) {
            record("itemClick", "key", itemKey, "done", false);
            return;
        }
        ItemClickEvent click = new ItemClickEvent(bar, itemKey, itemKey);
        getPlugins().stream().filter(p -> p instanceof ItemClickListener).forEach(p -> ((ItemClickListener) p).itemClick(click));
        if (items.containsKey(itemKey)) {
            invokeOperation(items.getString(itemKey));
        }
    }

    /** A user picks these rows in a look-up list and confirms: they go back to the parent and the list closes. */
    public void pickRows(List<Object> ids) {
        select(ids);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selected);
        returnDataToParent(picked);
        close();
    }

    /** A user's click on the hyperlink of a listed row: the row gets the focus and the list plug-ins are told. */
    public void hyperLinkClick(String fieldName, int row) {
        focus(listed.get(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName, row);
        getPlugins().stream().filter(p -> p instanceof IListPlugin).forEach(p -> ((IListPlugin) p).billListHyperLinkClick(args));
    }

    private void focus(Object pk) {
        listed.stream().filter(l -> String.valueOf(l).equals(String.valueOf(pk))).findFirst().ifPresent(l -> focusRowPkId = l);
    }

    /** Filters beyond the plug-ins' own that a list of a special kind adds (a tree list: those of the current node). */
    protected List<QFilter> moreFilters() {
        return new ArrayList<>();
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    protected String entityNumber() {
        return billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The list's toolbar ("toolbarap") tells every plug-in of its item clicks, as the platform's list does. */
    public void listenToolbar() {
        Control toolbar = getControl("toolbarap");
        getPlugins().stream().filter(p -> toolbar != null && p instanceof ItemClickListener)
                .forEach(p -> toolbar.addItemClickListener((ItemClickListener) p));
    }

    /** A user selects the listed rows with these ids (others are ignored). */
    public void select(List<Object> ids) {
        selected.clear();
        if (entryKey != null) {
            for (Object id : ids) {
                entryLines.keySet().stream().filter(l -> String.valueOf(l).equals(String.valueOf(id))).findFirst().ifPresent(l -> {
                    ListSelectedRow row = selectedRow(entryLines.get(l));
                    row.setEntryPrimaryKeyValue(l);
                    selected.add(row);
                });
            }
            return;
        }
        for (Object id : ids) {
            listed.stream().filter(l -> String.valueOf(l).equals(String.valueOf(id))).findFirst()
                    .ifPresent(l -> selected.add(selectedRow(l)));
            focus(id);
        }
    }

    /** A selected row with the name, number and bill number of the stored row. */
    public ListSelectedRow selectedRow(Object id) {
        ListSelectedRow row = new ListSelectedRow(id);
        DynamicObject stored = MemoryStore.get().find(billFormId, id);
        if (stored != null) {
            row.setName(stored.getString("name"));
            row.setNumber(stored.getString("number"));
            row.setBillNo(stored.getString("billno"));
        }
        return row;
    }

    /** A user confirms the picker: the selected rows go back to the opener, and the list closes. */
    public void returnSelection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selected);
        returnDataToParent(rows);
        close();
    }

    /** The selected rows as stored. */
    @Override
    protected List<DynamicObject> operationData() {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : selected.getPrimaryKeyValues()) {
            DynamicObject row = MemoryStore.get().find(billFormId, id);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        OperationResult result = super.invokeOperation(opKey);
        if (result != null && !isClosed()) {
            refresh();
        }
        return result;
    }

    /** Lists the rows again with the plug-ins' filters; rows no longer listed leave the selection. */
    @SuppressWarnings("unchecked")
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(e);
            }
        }
        listed.clear();
        entryLines.clear();
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(moreFilters());
        if (getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        for (DynamicObject row : MemoryStore.get().query(billFormId, filters.toArray(new QFilter[0]))) {
            listed.add(row.getPkValue());
            if (entryKey != null) {
                for (DynamicObject line : (List<DynamicObject>) row.get(entryKey)) {
                    entryLines.put(line.getPkValue(), row.getPkValue());
                }
            }
        }
        selected.removeIf(s -> !listed.contains(s.getPrimaryKeyValue()));
        if (entryKey != null) {
            record("listRows", "entity", billFormId, "rows", new ArrayList<>(listed), "entryRows", new ArrayList<>(entryLines.keySet()));
            return;
        }
        record("listRows", "entity", billFormId, "rows", new ArrayList<>(listed));
    }
}
