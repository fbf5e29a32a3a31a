// Stand-in for the platform's control: a keyed part of a view whose listeners a user action fires
// (the before-click listeners first; a cancel stops the click).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(FormView view) {
        this.view = view;
    }

    /** The listeners go with the plug-ins that registered them: a new request registers them again. */
    public void clearListeners() {
        clickListeners.clear();
        itemClickListeners.clear();
        uploadListeners.clear();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user's click on this control. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        clickListeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : clickListeners) {
            l.click(new EventObject(this));
        }
    }

    /** A user's click on an item of this toolbar or menu; false when a before-click listener cancelled it. */
    public boolean fireItemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, itemKey);
        itemClickListeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : itemClickListeners) {
            l.itemClick(new ItemClickEvent(this, itemKey, itemKey));
        }
        return true;
    }

    /** Files a user uploaded through this control. */
    public void fireUpload(Object[] urls, Object[] names) {
        for (UploadListener l : uploadListeners) {
            UploadEvent evt = new UploadEvent(this, urls, names);
            l.upload(evt);
            l.afterUpload(evt);
        }
    }
}
