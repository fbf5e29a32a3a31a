package kd.bos.designer.property.alias;

/**
 * The operations picked for network control (ide_multioperationselect) as their names joined with
 * ";".
 */
public class NetCtrlOperationConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each picked operation contributes only its Name entry.
        return join(value, "Name");
    }
}
