// Stand-in for the platform's mobile list control: lists the stored rows of its bill form; a user's ended
// selection (the listed rows with the chosen ids) is told to the selection listeners. Its settings are recorded.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.orm.MemoryStore;

public class MobileList extends Control {
    private final List<ListSelectedListener> listeners = new ArrayList<>();
    private ListShowParameter listShowParameter;
    private String billFormId;

    public void addListSelectedListener(ListSelectedListener listener) {
        listeners.add(listener);
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public void setListShowParameter(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        set("billFormId", billFormId);
    }

    public void setMulti(boolean multi) {
        set("multi", multi);
    }

    public void setPrimaryField(String field) {
        set("primaryField", field);
    }

    public void setSecondField(String field) {
        set("secondField", field);
    }

    public void setIconField(String field) {
        set("iconField", field);
    }

    public void setShowModal(boolean showModal) {
        set("showModal", showModal);
    }

    public void setShowSearch(boolean showSearch) {
        set("showSearch", showSearch);
    }

    public void setPageRow(int pageRow) {
        set("pageRow", pageRow);
    }

    public void setShowFrequent(boolean showFrequent) {
        set("showFrequent", showFrequent);
    }

    private void set(String name, Object value) {
        view.record("setMobileList", "key", key, name, value);
    }

    /** A user ends the selection with the listed rows of these ids (an empty list clears the selection). */
    public void fireEndSelect(List<Object> ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            for (DynamicObject row : MemoryStore.get().query(billFormId, null)) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                    ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
                    selected.setName(row.getString("name"));
                    selected.setNumber(row.getString("number"));
                    rows.add(selected);
                }
            }
        }
        rows.setClearFlag(ids.isEmpty());
        for (ListSelectedListener l : listeners) {
            l.endSelect(new EndSelectEvent(this, rows));
        }
    }
}
