package kd.bos.designer.property.alias;

/**
 * The operations of a form (ide_operationlistedit) as their names joined with ";".
 */
public class OperationListConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each operation contributes only its Name entry to the alias.
        return join(value, "Name");
    }
}
