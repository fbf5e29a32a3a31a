package kd.bos.designer.property.alias;

/**
 * The items of a combo field, as ComboItemsSettingPlugin returns them ([{Caption, Value}]), as
 * their captions joined with "," as that editor does.
 */
public class ComboListConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Joined with a comma, not the semicolon most list converters here use.
        return join(value, ",", item -> item.get("Caption"));
    }
}
