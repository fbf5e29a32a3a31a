package kd.bos.designer.property.alias;

/**
 * The entry a mobile table shows (its data source) as the entry's name.
 */
public class MobTableDataSourceConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // No data source chosen keeps the alias null; otherwise the entry's name.
        return value == null ? null : itemName(value);
    }
}
