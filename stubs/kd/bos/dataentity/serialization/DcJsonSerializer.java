// Stand-in for the platform's data contract JSON serializer: an object to a map ("_Type_" names its type and that of the
// items of its collection properties; a metadata element's properties follow by their designer names, another object's
// fields with a value, names capitalized, objects, maps and lists inside in map form too), and back: a JSON object whose "_Type_" names one of the known types (by simple class
// name; the first type when it names none) becomes an instance of that class.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataSerializer;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcJsonSerializer(DcBinder binder) {
        this(binder.getTypes());
    }

    /** A metadata object is written in its map form (_Type_ and properties). */
    public String serializeToString(Object value, Object baseValue) {
        return JSON.toJSONString(value instanceof AbstractElement ? MetadataSerializer.toMap((AbstractElement) value) : value);
    }

    /** The bean of the type "_Type_" names (the first type when it names none). */
    public Object deserializeFromString(String text, Object option) {
        JSONObject json = JSON.parseObject(text);
        for (IDataEntityType t : types) {
            Class<?> cls = ((DataEntityType) t).getJavaClass();
            if (!json.containsKey("_Type_") || cls.getSimpleName().equals(json.getString("_Type_"))) {
                json.remove("_Type_");
                if (AbstractElement.class.isAssignableFrom(cls)) {
                    AbstractElement element = (AbstractElement) json.toJavaObject(cls);
                    json.forEach(element::setProperty);
                    return element;
                }
                return json.toJavaObject(cls);
            }
        }
        return null;
    }

    /** A map of the serialized form as an object of the type its "_Type_" names (the first known type without one). */
    public Object deserializeFromMap(Object map, Object target) {
        return deserializeFromString(JSON.toJSONString(map), target);
    }

    /** An object as a map: "_Type_" and its properties, objects and lists inside in map form too. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value, Object option) {
        return (Map<String, Object>) toValue(value, true);
    }

    /**
     * A value in map form: a metadata element's properties by their designer names, another object's fields with a
     * value (names capitalized); "_Type_" names the type of the root and of the items of a collection property
     * (its getter marked with CollectionPropertyAttribute).
     */
    private static Object toValue(Object value, boolean typed) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toValue(v, typed)));
            return list;
        }
        if (value instanceof Map && !(value instanceof LocaleString)) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k.toString(), toValue(v, false)));
            return map;
        }
        if (value == null || value.getClass().getName().startsWith("java.") || value instanceof LocaleString || value instanceof Enum) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (typed) {
            map.put("_Type_", value.getClass().getSimpleName());
        }
        if (value instanceof AbstractElement) {
            ((AbstractElement) value).getProperties().forEach((k, v) -> map.put(k, toValue(v, false)));
            return map;
        }
        for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    Object v = f.get(value);
                    String name = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
                    if (v != null) {
                        map.put(name, toValue(v, collectionProperty(c, name)));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    private static boolean collectionProperty(Class<?> c, String name) {
        try {
            return c.getMethod("get" + name).isAnnotationPresent(CollectionPropertyAttribute.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
