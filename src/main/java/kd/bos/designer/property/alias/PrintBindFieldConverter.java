package kd.bos.designer.property.alias;

/**
 * The field a print control binds as the field's name.
 */
public class PrintBindFieldConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null binding stays null; otherwise the field's name.
        return value == null ? null : itemName(value);
    }
}
