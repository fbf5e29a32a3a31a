// Stand-in for the platform's base data field editor: its picker (F7) lists the stored rows of the
// referenced entity that meet the filters the listeners add; the row a user picks becomes the value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A user opens the picker and, when pick is not null, picks the row with that id from the list. */
    public void fireF7(Object pick) {
        fireF7(pick, "click");
    }

    /** As fireF7, reached by this client method (a search by typing is not a "click"). */
    public void fireF7(Object pick, String sourceMethod) {
        BasedataProp prop = (BasedataProp) view.getModel().getProperty(key);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(prop.getBaseEntityId());
        p.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, p);
        e.setSourceMethod(sourceMethod);
        for (BeforeF7SelectListener l : f7Listeners) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().query(prop.getBaseEntityId(), filters.toArray(new QFilter[0]))) {
            ids.add(row.getPkValue());
        }
        view.record("showF7", "key", key, "entity", prop.getBaseEntityId(), "filters", filters.toString(), "rows", ids);
        if (pick != null && ids.stream().anyMatch(id -> String.valueOf(id).equals(pick.toString()))) {
            view.getModel().setValue(key, pick);
        }
    }
}
