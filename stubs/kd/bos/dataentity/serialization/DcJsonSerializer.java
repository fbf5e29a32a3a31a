// Stand-in for the platform's data contract JSON serializer: an object to a map ("_Type_" names its type; a metadata
// element's properties follow by their designer names, another object's fields with a value, names capitalized, objects
// and lists inside in map form too), and back: a JSON object whose "_Type_" names one of the known types (by simple class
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

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.AbstractElement;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcJsonSerializer(DcBinder binder) {
        this(binder.getTypes());
    }

    /** The map form of an object: "_Type_" and each field with a value, objects and lists inside in map form too. */
    public Map<String, Object> serializeToMap(Object value, Object option) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", value.getClass().getSimpleName());
        if (value instanceof AbstractElement) {
            map.putAll(((AbstractElement) value).getProperties());
            return map;
        }
        for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    Object v = toValue(f.get(value));
                    if (v != null) {
                        map.put(Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1), v);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    private Object toValue(Object v) {
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) {
                list.add(toValue(o));
            }
            return list;
        }
        return v != null && v.getClass().getName().startsWith("kd.") && !v.getClass().isEnum() ? serializeToMap(v, null) : v;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        return deserializeFromString(JSON.toJSONString(map), target);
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
}
