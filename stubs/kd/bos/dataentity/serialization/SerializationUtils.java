// Stand-in for the platform's JSON helper: hands on to fastjson (maps and lists come back plain, as the platform gives them).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The value of the JSON text; maps and lists come back as plain ordered maps and array lists, nested too. */
    public static <T> T fromJsonString(String json, Class<?> cls) {
        @SuppressWarnings("unchecked")
        T value = (T) (cls == Map.class || cls == List.class ? plain(JSON.parse(json, Feature.OrderedField)) : JSON.parseObject(json, cls));
        return value;
    }

    /** JSON maps and lists as plain ordered maps and lists, all the way down (stand-in helper, also used by the start). */
    public static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<?> cls) {
        @SuppressWarnings("unchecked")
        List<T> list = (List<T>) JSON.parseArray(json, cls);
        return list;
    }
}
