package kd.bos.designer.property.alias;

/**
 * The referenced properties of a base data field, as RefPropsEdit returns them ([{_Type_: RefProp,
 * Name}]), joined with ";".
 */
public class RefPropsConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Only Name is read; the _Type_ entry does not appear.
        return join(value, "Name");
    }
}
