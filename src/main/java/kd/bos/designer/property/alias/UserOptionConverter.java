package kd.bos.designer.property.alias;

/**
 * The parameter form of a form (ide_parameterformselector, a form id) as "name(number)".
 */
public class UserOptionConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null form id stays null; otherwise shown as "name(number)".
        return value == null ? null : formName(value);
    }
}
