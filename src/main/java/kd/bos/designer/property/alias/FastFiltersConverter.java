package kd.bos.designer.property.alias;

/**
 * The fast filter fields of a list ([{FieldName}]) as the fields' names joined with ";".
 */
public class FastFiltersConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // FieldName holds a field id, so each is looked up as a name.
        return join(value, ";", f -> itemName(f.get("FieldName")));
    }
}
