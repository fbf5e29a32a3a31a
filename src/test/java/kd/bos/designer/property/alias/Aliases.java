package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Gives an alias as the designer page does: the factory's converter, its context, then convert. */
final class Aliases {
    private Aliases() {
    }

    /** context and value are JSON (single quotes allowed), handed on as plain lists and maps. */
    static Object alias(String formId, String context, String value) {
        IPropertyConverter converter = PropertyConverterFactory.create(formId);
        converter.setContext(plain(JSON.parse(context)), "F1");
        converter.setModelType("BillFormModel");
        return converter.convert(plain(JSON.parse(value)));
    }

    private static Object plain(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        return value;
    }
}
