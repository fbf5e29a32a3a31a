package kd.bos.designer.property.alias;

/**
 * The custom controllers of a control (bos_customcontroller, [{Name}]) joined with ";".
 */
public class CustomControllerPropertyConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Only each controller's Name entry is read; other keys are ignored.
        return join(value, "Name");
    }
}
