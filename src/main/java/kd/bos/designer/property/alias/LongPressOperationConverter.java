package kd.bos.designer.property.alias;

import java.util.List;

/**
 * The long press operations of a mobile control, as LongPressOpEditPlugin returns them ([{Key,
 * Name, ...}]): their names joined with "; ", and a single space for none, as that editor's alias.
 */
public class LongPressOperationConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // The separator is "; " with a space; none or a non-list gives one space.
        return value instanceof List && !((List<?>) value).isEmpty() ? join(value, "; ", item -> item.get("Name")) : " ";
    }
}
