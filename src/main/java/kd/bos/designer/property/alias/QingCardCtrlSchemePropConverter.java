package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * The scheme of an analysis card ({Name}) as its name.
 */
public class QingCardCtrlSchemePropConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Non-map values give null; only the Name entry is shown.
        return value instanceof Map ? text(((Map<?, ?>) value).get("Name")) : null;
    }
}
