package kd.bos.designer.property.alias;

/**
 * A field id picked in the developer portal (bos_devpn_fieldid) as the field's name.
 */
public class ProFieldIdConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null field id stays null; otherwise the field's name.
        return value == null ? null : itemName(value);
    }
}
