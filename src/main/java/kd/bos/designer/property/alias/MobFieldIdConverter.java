package kd.bos.designer.property.alias;

/**
 * The field id a mobile list column binds (ide_mobfieldid) as the field's name.
 */
public class MobFieldIdConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null field id stays null; otherwise the field's name is shown.
        return value == null ? null : itemName(value);
    }
}
