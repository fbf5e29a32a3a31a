package kd.bos.designer.property.alias;

/**
 * The items of an operation column ([{Name}]) joined with ";".
 */
public class OperationColConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each column item contributes only its Name entry.
        return join(value, "Name");
    }
}
