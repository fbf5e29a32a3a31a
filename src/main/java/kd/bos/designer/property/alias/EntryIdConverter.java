package kd.bos.designer.property.alias;

/**
 * An entry id as the entry's name in the designed form.
 */
public class EntryIdConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // No entry chosen keeps the alias null; any other id is looked up.
        return value == null ? null : itemName(value);
    }
}
