package kd.bos.designer.property.alias;

/**
 * The referenced query entities of a print template ([{Name}]) joined with ";".
 */
public class PrintRefDSConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each query entity contributes only its Name entry.
        return join(value, "Name");
    }
}
