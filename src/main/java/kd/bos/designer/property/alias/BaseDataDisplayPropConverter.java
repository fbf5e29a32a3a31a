package kd.bos.designer.property.alias;

/**
 * The display properties of a base data field ([{Name}], as the referenced properties) joined with
 * ";".
 */
public class BaseDataDisplayPropConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // [{Name:"a"},{Name:"b"}] gives "a;b"; no list gives null.
        return join(value, "Name");
    }
}
