package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * One item of an operation column ({Name}) as its name.
 */
public class OperationColItemConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A non-map value, null included, gives null instead of a name.
        return value instanceof Map ? text(((Map<?, ?>) value).get("Name")) : null;
    }
}
