// Stand-in for the platform's designer control: holds the opened designer metadata as the content the
// user edits, applies property sets to its items, and fires property, short-cut and add-control events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.control.events.ShortCutKeyListener;

public class FormDesigner extends Control {
    private final List<PropertyListener> propertyListeners = new ArrayList<>();
    private final List<CreateUIElemntListener> createListeners = new ArrayList<>();
    private final List<ShortCutKeyListener> keyListeners = new ArrayList<>();
    private final List<AfterAddControlListener> addControlListeners = new ArrayList<>();
    private Map<String, Object> content;

    @Override
    public void clearListeners() {
        super.clearListeners();
        propertyListeners.clear();
        createListeners.clear();
        keyListeners.clear();
        addControlListeners.clear();
    }

    public void addPropertyButtonClickListener(PropertyListener listener) {
        propertyListeners.add(listener);
    }

    public void addCreateUIElemntListener(CreateUIElemntListener listener) {
        createListeners.add(listener);
    }

    public void addShortCutKeyListener(ShortCutKeyListener listener) {
        keyListeners.add(listener);
    }

    public void addAfterAddControlListener(AfterAddControlListener listener) {
        addControlListeners.add(listener);
    }

    /** Opens metadata in the designer; the map itself becomes the content the user edits. */
    @SuppressWarnings("unchecked")
    public void open(String modelType, Map<String, Object> meta) {
        content = meta;
        Map<String, Object> formmeta = meta == null ? null : (Map<String, Object>) meta.get("formmeta");
        view.record("designerOpen", "key", key, "modelType", modelType, "formKey", formmeta == null ? null : formmeta.get("Key"));
    }

    /** The designer's current content, or null when nothing was opened. */
    @SuppressWarnings("rawtypes")
    public Map getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public void setProperty(Map<String, Object> prop) {
        view.record("setProperty", "key", key, "para", prop);
        apply(prop);
    }

    public void setProperty(List<Map<String, Object>> props) {
        view.record("setProperty", "key", key, "para", props);
        props.forEach(this::apply);
    }

    /** Writes a property set into the item of the content it names (by metaType and itemId). */
    @SuppressWarnings("unchecked")
    private void apply(Map<String, Object> prop) {
        Map<String, Object> item = item((String) prop.get("metaType"), (String) prop.get("itemId"));
        if (item != null && prop.get("propertyName") != null) {
            item.put((String) prop.get("propertyName"), prop.get("value"));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> item(String metaType, String itemId) {
        Map<String, Object> meta = content == null || metaType == null ? null : (Map<String, Object>) content.get(metaType);
        List<Map<String, Object>> items = meta == null ? null : (List<Map<String, Object>>) meta.get("Items");
        for (Map<String, Object> item : items == null ? new ArrayList<Map<String, Object>>() : items) {
            if (itemId != null && itemId.equals(item.get("Id"))) {
                return item;
            }
        }
        return null;
    }

    public void sendFieldProsLock(Object locks) {
        view.record("sendFieldProsLock", "key", key, "locks", locks);
    }

    public void sendMulLangProperty(Map<String, Map<String, Object>> props) {
        view.record("sendMulLangProperty", "key", key, "props", props);
    }

    public void resetSideBar(String[] bars) {
        view.record("resetSideBar", "key", key, "bars", Arrays.asList(bars));
    }

    public void showErrors(List<Map<String, Object>> errors) {
        view.record("showErrors", "key", key, "errors", errors);
    }

    /** The property event the client sends: its parameters plus the edited item (unless given) and the form and entity items. */
    @SuppressWarnings("unchecked")
    private PropertyEvent event(String itemId, String metaType, String propertyName, Map<String, Object> param) {
        Map<String, Object> p = new HashMap<>(param);
        Map<String, Object> item = item(metaType, itemId);
        p.putIfAbsent("item", item);
        for (String meta : new String[] { "formmeta", "entitymeta" }) {
            Object m = content == null ? null : content.get(meta);
            p.put(meta, m instanceof Map ? ((Map<String, Object>) m).get("Items") : null);
        }
        if (!p.containsKey("value") && item != null) {
            p.put("value", item.get(propertyName));
        }
        return new PropertyEvent(this, itemId, metaType, propertyName, p);
    }

    /** A user clicks the button of a property in the property grid. */
    public void firePropertyButtonClick(String itemId, String metaType, String propertyName, Map<String, Object> param) {
        PropertyEvent e = event(itemId, metaType, propertyName, param);
        propertyListeners.forEach(l -> l.click(e));
    }

    /** The client asks for the display alias of a property value. */
    public void fireGetPropertyAlias(String itemId, String metaType, String propertyName, Map<String, Object> param) {
        PropertyEvent e = event(itemId, metaType, propertyName, param);
        propertyListeners.forEach(l -> l.getPropertyAlias(e));
    }

    /** A user sets a property value in the property grid. */
    public void fireSetProperty(String itemId, String metaType, String propertyName, Object value) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("itemId", itemId);
        prop.put("metaType", metaType);
        prop.put("propertyName", propertyName);
        prop.put("value", value);
        apply(prop);
        PropertyEvent e = event(itemId, metaType, propertyName, prop);
        propertyListeners.forEach(l -> l.afterSetProperty(e));
    }

    /** A user drops a control into the designer; the client sends these parameters. */
    public void fireAfterAddControl(Map<String, Object> params) {
        AfterAddControlEvent e = new AfterAddControlEvent(this, params);
        addControlListeners.forEach(l -> l.afterAddControl(e));
    }

    public void fireKeyDown(boolean ctrl, int keyCode) {
        KeyPressArgs e = new KeyPressArgs(this, ctrl, keyCode);
        keyListeners.forEach(l -> l.keyDown(e));
    }
}
