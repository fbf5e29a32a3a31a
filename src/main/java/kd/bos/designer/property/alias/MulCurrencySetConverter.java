package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * The multi-currency fields, as MulCurrencySetPlugin returns them ({MulCurrencyFields: [{FieldName,
 * Enabled}]}): the names of the enabled fields joined with ";".
 */
public class MulCurrencySetConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        // Enabled must be Boolean TRUE; the text "true" counts as disabled, leaving that field
        // out.
        return join(((Map<?, ?>) value).get("MulCurrencyFields"), ";",
                field -> Boolean.TRUE.equals(field.get("Enabled")) ? itemName(field.get("FieldName")) : null);
    }
}
