package kd.bos.designer.property.alias;

/**
 * The statuses of a bill status field ([{Caption, Value}], as combo items) as their captions joined
 * with ",".
 */
public class StatusListPropertyConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Captions are joined with a comma, as the combo items are.
        return join(value, ",", item -> item.get("Caption"));
    }
}
