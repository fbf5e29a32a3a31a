// Stand-in for the platform's typed JSON serializer: a JSON object whose "_Type_" names one of the known types
// (by simple class name) becomes an instance of that class; an object becomes a map of its fields (names
// capitalized) with its "_Type_".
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

    /** A map of the serialized form (as the designer gives it) as an object of its "_Type_". */
    public Object deserializeFromMap(Object map, Object target) {
        return deserializeFromString(JSON.toJSONString(map), target);
    }

    public Object deserializeFromString(String text, Object target) {
        JSONObject json = JSON.parseObject(text);
        String name = json.getString("_Type_");
        for (IDataEntityType t : types) {
            Class<?> cls = ((DataEntityType) t).getJavaClass();
            if (cls.getSimpleName().equals(name)) {
                return json.toJavaObject(cls);
            }
        }
        throw new IllegalArgumentException("unknown type " + name);
    }
}
