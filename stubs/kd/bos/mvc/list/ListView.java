// Stand-in for the platform's list view: lists the stored rows of its entity ("list" in the view
// definition) that meet the plug-ins' filters, keeps the user's selection, and runs list operations on it.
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
import kd.bos.form.control.events.ItemClickListener;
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
    /** For a list of the rows of an entry ("entry" in the definition): the listed entry rows' ids and their rows' ids. */
    private final String entryKey;
    private final Map<Object, Object> entryLines = new LinkedHashMap<>();

    public ListView(FormShowParameter parameter, FormView parent, JSONObject definition) {
        super(parameter, parent, definition);
        billFormId = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                && (definition.getString("list") == null || definition.getString("list").isEmpty())
                ? ((ListShowParameter) parameter).getBillFormId() : definition.getString("list");
        entryKey = definition.getString("entry");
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

    /** Filters the list adds to the plug-ins' filters (a tree list: those of the selected node). */
    protected List<QFilter> listFilters() {
        return new ArrayList<>();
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
        e.getQFilters().addAll(listFilters());
        listed.clear();
        entryLines.clear();
        for (DynamicObject row : MemoryStore.get().query(billFormId, e.getQFilters().toArray(new QFilter[0]))) {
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
