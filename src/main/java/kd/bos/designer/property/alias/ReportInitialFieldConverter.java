package kd.bos.designer.property.alias;

/**
 * The fields hidden at first, as GridConfInitFieldPlugin returns them ([{fieldkey, isvisible:
 * "false"}], only the hidden ones): the fields' names joined with ";".
 */
public class ReportInitialFieldConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // isvisible is not read, since the editor lists only the hidden fields.
        return join(value, ";", field -> itemName(field.get("fieldkey")));
    }
}
