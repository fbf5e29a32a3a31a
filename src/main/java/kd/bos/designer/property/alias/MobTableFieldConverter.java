package kd.bos.designer.property.alias;

/**
 * The field of a mobile table column as the field's name.
 */
public class MobTableFieldConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null field stays null; any other value is looked up by name.
        return value == null ? null : itemName(value);
    }
}
