package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;

/**
 * The metadata a sub-designer returns, as MobBillDesignerPlugin does (the designed form's map with
 * its Items): the number of its items.
 */
public class MobBillConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Null or any non-map value gives null.
        if (!(value instanceof Map)) {
            return null;
        }
        Object items = ((Map<?, ?>) value).get("Items");
        // Missing or non-list Items counts as zero, so an empty design shows "0".
        return String.valueOf(items instanceof List ? ((List<?>) items).size() : 0);
    }
}
