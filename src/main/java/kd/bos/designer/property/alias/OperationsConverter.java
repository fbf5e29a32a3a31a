package kd.bos.designer.property.alias;

/**
 * The operations of a form, each as OperationEditPlugin returns it ({Key, Name, OperationType,
 * ...}), as their names joined with ";".
 */
public class OperationsConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Only Name is read; Key and OperationType do not appear in the alias.
        return join(value, "Name");
    }
}
