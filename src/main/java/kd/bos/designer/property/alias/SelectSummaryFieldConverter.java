package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * The header field an entry field sums into, as SelectSummaryFieldPlugin returns it ({FieldId,
 * FieldKey, FieldName, SumType}), as the field's name.
 */
public class SelectSummaryFieldConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Only FieldName is shown; FieldId, FieldKey and SumType do not affect the alias.
        return value instanceof Map ? text(((Map<?, ?>) value).get("FieldName")) : null;
    }
}
