// Stand-in for the platform's metadata element: its properties kept by their designer names (Id, Key,
// Name, ParentId, ...), which the stand-in serializer fills from the map form and reads back.
package kd.bos.metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractElement {
    /** The properties by designer name; what a setter stores, the getter and the serializer read. */
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public Map<String, Object> getProperties() {
        return props;
    }

    public Object getProperty(String name) {
        return props.get(name);
    }

    public void setProperty(String name, Object value) {
        props.put(name, value);
    }

    protected String str(String name) {
        Object v = props.get(name);
        return v == null ? null : v.toString();
    }

    protected boolean bool(String name) {
        Object v = props.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    protected int num(String name) {
        Object v = props.get(name);
        return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    protected BigDecimal decimal(String name) {
        Object v = props.get(name);
        return v == null || v.toString().isEmpty() ? null : new BigDecimal(v.toString());
    }

    /** A multi-language text; a plain string or a map by language given in the map form becomes one. */
    @SuppressWarnings("unchecked")
    protected LocaleString locale(String name) {
        Object v = props.get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString s = new LocaleString();
        if (v instanceof Map) {
            s.putAll((Map<String, String>) v);
        } else {
            s.setLocaleValue(v.toString());
        }
        props.put(name, s);
        return s;
    }

    /** A list property, created empty on first use so that callers can add to it. */
    @SuppressWarnings("unchecked")
    protected <T> List<T> list(String name) {
        return (List<T>) props.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> map(String name) {
        return (Map<String, Object>) props.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    public String getId() {
        return str("Id");
    }

    public void setId(String id) {
        props.put("Id", id);
    }

    public String getKey() {
        return str("Key");
    }

    public void setKey(String key) {
        props.put("Key", key);
    }

    public LocaleString getName() {
        return locale("Name");
    }

    public void setName(LocaleString name) {
        props.put("Name", name);
    }

    public String getPkId() {
        return str("PkId");
    }

    public String getParentId() {
        return str("ParentId");
    }

    public void setParentId(String parentId) {
        props.put("ParentId", parentId);
    }

    public boolean isInherit() {
        return bool("Inherit");
    }

    public void setInherit(boolean inherit) {
        props.put("Inherit", inherit);
    }
}
