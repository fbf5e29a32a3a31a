package kd.bos.designer.property.alias;

/**
 * The types an item class field can take ([{Name}]) joined with ";".
 */
public class ItemClassTypeConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Only each type's Name entry is read; other keys do not appear.
        return join(value, "Name");
    }
}
