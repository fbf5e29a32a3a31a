// Stand-in for the platform's metadata serializer: the designer's map form (_Type_ names the class,
// the other keys are its properties) to metadata objects and back.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.metadata.AbstractElement;

public class MetadataSerializer {
    /** Where the classes named by _Type_ are looked for; later packages are added here. */
    public static final List<String> PACKAGES = new ArrayList<>(Arrays.asList("kd.bos.metadata",
            "kd.bos.metadata.form", "kd.bos.metadata.form.control", "kd.bos.metadata.form.cardentry",
            "kd.bos.metadata.form.mcontrol", "kd.bos.metadata.form.mcontrol.mobtable",
            "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn", "kd.bos.metadata.form.rule",
            "kd.bos.metadata.filter", "kd.bos.metadata.list", "kd.bos.metadata.report", "kd.bos.metadata.entity",
            "kd.bos.metadata.entity.commonfield", "kd.bos.metadata.entity.businessfield",
            "kd.bos.metadata.entity.operation", "kd.bos.metadata.perm"));

    /** A map with _Type_ becomes an object of that class; lists and other values are converted inside. */
    @SuppressWarnings("unchecked")
    public static Object fromMap(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(fromMap(o));
            }
            return list;
        }
        if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey("_Type_")) {
            return value;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        Object made = newInstance((String) map.get("_Type_"));
        if (!(made instanceof AbstractElement)) { // a plain value object (a long-press item): its fields from the capitalized keys
            for (java.lang.reflect.Field f : made.getClass().getDeclaredFields()) {
                Object v = map.get(Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1));
                try {
                    f.setAccessible(true);
                    f.set(made, v == null ? f.get(made) : TypeUtils.cast(v, f.getType(), ParserConfig.getGlobalInstance()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return made;
        }
        AbstractElement element = (AbstractElement) made;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!"_Type_".equals(e.getKey())) {
                element.setProperty(e.getKey(), fromMap(e.getValue()));
            }
        }
        return element;
    }

    /** The map form of an object: _Type_ and its properties, objects inside in their map form too. */
    public static Map<String, Object> toMap(AbstractElement element) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", element.getClass().getSimpleName());
        for (Map.Entry<String, Object> e : element.getProperties().entrySet()) {
            map.put(e.getKey(), toValue(e.getValue()));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof AbstractElement) {
            return toMap((AbstractElement) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(toValue(o));
            }
            return list;
        }
        return value;
    }

    private static Object newInstance(String type) {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type, e);
            }
        }
        throw new IllegalArgumentException("unknown metadata type " + type);
    }
}
