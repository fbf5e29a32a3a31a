package kd.bos.designer.property.alias;

/**
 * An associated form (a form id) as "name(number)".
 */
public class AssociatedFormConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Null stays null; an id with no stored form shows as "".
        return value == null ? null : formName(value);
    }
}
