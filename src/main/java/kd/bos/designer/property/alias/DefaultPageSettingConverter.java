package kd.bos.designer.property.alias;

/**
 * The default page of a tab or page control (the page's id) as the page's name.
 */
public class DefaultPageSettingConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A null page id stays null instead of being looked up.
        return value == null ? null : itemName(value);
    }
}
