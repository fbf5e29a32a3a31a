package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;

/**
 * A filter condition, as FiltersNewPlugin returns it (the condition's map with its FilterRow
 * list): the number of filter rows.
 */
public class FilterPropertyConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Anything but a map, null included, yields null rather than a count.
        if (!(value instanceof Map)) {
            return null;
        }
        Object rows = ((Map<?, ?>) value).get("FilterRow");
        // A missing or non-list FilterRow counts as no rows, giving "0"; three rows give "3".
        return String.valueOf(rows instanceof List ? ((List<?>) rows).size() : 0);
    }
}
