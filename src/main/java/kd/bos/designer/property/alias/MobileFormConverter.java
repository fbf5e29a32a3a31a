package kd.bos.designer.property.alias;

/**
 * The mobile form of a form (a form id) as "name(number)".
 */
public class MobileFormConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null form id stays null; otherwise shown as "name(number)".
        return value == null ? null : formName(value);
    }
}
