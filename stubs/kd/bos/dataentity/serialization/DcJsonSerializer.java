// Stand-in for the platform's typed JSON serializer: a JSON object whose "_Type_" names one of the known types
// (by simple class name) becomes an instance of that class.
package kd.bos.dataentity.serialization;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.AbstractElement;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this(binder.getTypes());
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

    /** A map of the serialized form as an object of the type its "_Type_" names (the first known type without one). */
    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        JSONObject json = new JSONObject(map);
        if (!json.containsKey("_Type_")) {
            return json.toJavaObject(((DataEntityType) types.get(0)).getJavaClass());
        }
        return deserializeFromString(json.toJSONString(), target);
    }

    /** An object as a map of its properties (metadata elements' own names, beans' capitalized), "_Type_" at the root. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value, Object base) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", value.getClass().getSimpleName());
        map.putAll((Map<String, Object>) toValue(value));
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof AbstractElement) {
            return toValue(((AbstractElement) value).getProperties());
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toValue(v)));
            return list;
        }
        if (value instanceof Map && !(value instanceof LocaleString)) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k.toString(), toValue(v)));
            return map;
        }
        if (value == null || value.getClass().getName().startsWith("java.") || value instanceof LocaleString || value instanceof Enum) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
                Object v = pd.getReadMethod() == null ? null : pd.getReadMethod().invoke(value);
                if (v != null) {
                    map.put(Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1), toValue(v));
                }
            }
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
