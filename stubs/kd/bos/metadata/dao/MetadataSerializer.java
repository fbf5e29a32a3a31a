// Stand-in for the platform's metadata serializer: the designer's map form (_Type_ names the class,
// the other keys are its properties) to metadata objects and back; a control type with no class here
// is read as a plain control (a container where it holds items) and keeps its name.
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
            "kd.bos.metadata.form", "kd.bos.metadata.form.control", "kd.bos.metadata.form.container", "kd.bos.metadata.form.cardentry",
            "kd.bos.metadata.form.mcontrol", "kd.bos.metadata.form.mcontrol.mobtable",
            "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn", "kd.bos.metadata.form.rule",
            "kd.bos.metadata.filter", "kd.bos.metadata.list", "kd.bos.metadata.report", "kd.bos.metadata.entity",
            "kd.bos.metadata.entity.commonfield", "kd.bos.metadata.entity.businessfield",
            "kd.bos.metadata.entity.operation", "kd.bos.metadata.perm", "kd.bos.entity", "kd.bos.entity.mulentities",
            "kd.bos.metadata.entity.report", "kd.bos.metadata.entity.rule"));

    static {
        PACKAGES.addAll(Arrays.asList("kd.bos.entity.list", "kd.bos.entity.mulentities", "kd.bos.entity.mulentities.expr"));
    }

    /** The element type of list properties whose items may come without _Type_, as the declared types give it. */
    private static final Map<String, String> ELEMENT_TYPES = new java.util.HashMap<>();

    static {
        ELEMENT_TYPES.put("Operations", "Operation");
        ELEMENT_TYPES.put("PermissionItems", "PermissionItem");
    }

    public MetadataSerializer() {
    }

    /** A serializer for the metadata of a model type; the map form is the same for all. */
    public MetadataSerializer(String modelType) {
    }

    /** The binder of the element types: this serializer. */
    public MetadataSerializer getBinder() {
        return this;
    }

    public Map<String, Object> serializeToMap(AbstractElement element) {
        return toMap(element);
    }

    /** A map with _Type_ as an object, as fromMap makes it (a metadata element, or a plain object such as Features). */
    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        return fromMap(map);
    }

    /** A map with _Type_ becomes an object of that class; lists and other values are converted inside. */
    public static Object fromMap(Object value) {
        return fromMap(value, new java.util.HashSet<>());
    }

    /** As fromMap; parents holds the ParentIds that the items beside the value name. */
    @SuppressWarnings("unchecked")
    private static Object fromMap(Object value, java.util.Set<Object> parents) {
        if (value instanceof List) {
            java.util.Set<Object> ids = new java.util.HashSet<>();
            ((List<?>) value).forEach(o -> ids.add(o instanceof Map ? ((Map<?, ?>) o).get("ParentId") : null));
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(fromMap(o, ids));
            }
            return list;
        }
        if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey("_Type_")) {
            return value;
        }
        Map<String, Object> map = (Map<String, Object>) value;
        String type = (String) map.get("_Type_");
        Object made = newInstance(type, parents.contains(map.get("Id")));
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
            if (!"_Type_".equals(e.getKey()) || !type.equals(made.getClass().getSimpleName())) { // a type with no class keeps its name
                element.setProperty(e.getKey(), fromMap(typed(e.getKey(), e.getValue())));
            }
        }
        return element;
    }

    @SuppressWarnings("unchecked")
    private static Object typed(String property, Object value) {
        if (!ELEMENT_TYPES.containsKey(property) || !(value instanceof List)) {
            return value;
        }
        List<Object> list = new ArrayList<>();
        for (Object o : (List<?>) value) {
            if (o instanceof Map && !((Map<?, ?>) o).containsKey("_Type_")) {
                Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
                m.put("_Type_", ELEMENT_TYPES.get(property));
                o = m;
            }
            list.add(o);
        }
        return list;
    }

    /** The map form of an object: _Type_ and its properties, objects inside in their map form too. */
    public static Map<String, Object> toMap(AbstractElement element) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", element.getClass().getSimpleName());
        for (Map.Entry<String, Object> e : element.getProperties().entrySet()) {
            if (element instanceof kd.bos.metadata.form.ContainerAp && "Items".equals(e.getKey())) {
                continue; // a container's items are the links createIndex makes, not stored data
            }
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

    /** An object of the class that the type names; a control type (its name ends in Ap) with none is a plain control, a container where it holds items. */
    private static Object newInstance(String type, boolean holdsItems) {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type, e);
            }
        }
        if (type.endsWith("Ap")) {
            return holdsItems ? new kd.bos.metadata.form.ContainerAp<>() : new kd.bos.metadata.form.ControlAp<>();
        }
        throw new IllegalArgumentException("unknown metadata type " + type);
    }
}
