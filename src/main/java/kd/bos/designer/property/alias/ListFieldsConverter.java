package kd.bos.designer.property.alias;

/**
 * The columns of a list (ide_listfields) as their names joined with ";".
 */
public class ListFieldsConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each column contributes only its Name entry to the alias.
        return join(value, "Name");
    }
}
