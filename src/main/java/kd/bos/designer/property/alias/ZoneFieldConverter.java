package kd.bos.designer.property.alias;

/**
 * A zone field (cts_zonefield) as the field's name.
 */
public class ZoneFieldConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null zone field stays null; otherwise the field's name.
        return value == null ? null : itemName(value);
    }
}
