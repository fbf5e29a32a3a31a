// Stand-in for the platform's dynamic data row: values kept by property name of its type, any case.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(
                        ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof DynamicProperty) {
                values.put(p.getName(), ((DynamicProperty) p).createDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object get(String name) {
        return values.get(name);
    }

    /** The value of the property at this index of the type (the first is the primary key). */
    @SuppressWarnings("unchecked")
    public <T> T get(int index) {
        return (T) values.get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return values.get(property.getName());
    }

    /** Sets a value; a name the type does not hold yet becomes a simple property of it. */
    public void set(String name, Object value) {
        if (type.getProperty(name) == null) {
            type.addProperty(new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null));
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public String getString(String name) {
        Object v = values.get(name);
        int dot = name.indexOf('.');
        if (v == null && dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).getString(name.substring(dot + 1));
        }
        return v == null ? null : v.toString();
    }

    /** The rows of an entry of this row; an entry with no rows yet is created empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    /** A flag: a Boolean, or the text "true"; none is false. */
    public boolean getBoolean(String name) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    /** A multi-language text: kept as one, given as a map of languages, or plain text in the current language. */
    @SuppressWarnings("unchecked")
    public LocaleString getLocaleString(String name) {
        Object v = values.get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString text = new LocaleString();
        if (v instanceof Map) {
            text.putAll((Map<String, String>) v);
        } else if (v instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) v;
            row.getDynamicObjectType().getProperties().forEach(p -> text.put(p.getName(), row.getString(p.getName())));
        } else if (v != null) {
            text.setLocaleValue(v.toString());
        }
        return text;
    }

    public int getInt(String name) {
        Object v = values.get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public long getLong(String name) {
        Object v = values.get(name);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
