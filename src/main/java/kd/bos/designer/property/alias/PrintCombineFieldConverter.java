package kd.bos.designer.property.alias;

/**
 * The fields a print control combines ([{FieldName}]) as the fields' names joined with ";".
 */
public class PrintCombineFieldConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // FieldName holds a field id, so each is looked up as a name.
        return join(value, ";", f -> itemName(f.get("FieldName")));
    }
}
