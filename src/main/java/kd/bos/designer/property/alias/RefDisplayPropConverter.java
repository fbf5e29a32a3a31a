package kd.bos.designer.property.alias;

/**
 * The display properties of a referenced property ([{Name}], as the referenced properties) joined
 * with ";".
 */
public class RefDisplayPropConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each display property contributes only its Name entry.
        return join(value, "Name");
    }
}
