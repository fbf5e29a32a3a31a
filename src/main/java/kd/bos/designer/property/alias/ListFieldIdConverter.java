package kd.bos.designer.property.alias;

/**
 * The field a list column binds (ide_listfieldid, the picked field's id) as the field's name.
 */
public class ListFieldIdConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null field id yields a null alias; otherwise the field's name.
        return value == null ? null : itemName(value);
    }
}
