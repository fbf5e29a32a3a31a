package kd.bos.designer.property.alias;

/**
 * The selectable items of a field ([{Caption, Value}]) as their captions joined with ";".
 */
public class OptionalRangeConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Captions, not the stored Values, make up the alias.
        return join(value, "Caption");
    }
}
