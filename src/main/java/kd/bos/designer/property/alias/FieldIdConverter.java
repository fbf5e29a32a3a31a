package kd.bos.designer.property.alias;

/**
 * A field id as the field's name in the designed form.
 */
public class FieldIdConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Null passes through as null; only a present id is looked up.
        return value == null ? null : itemName(value);
    }
}
