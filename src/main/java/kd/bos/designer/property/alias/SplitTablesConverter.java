package kd.bos.designer.property.alias;

/**
 * The split tables of a field, as SplitTableListPlugin returns them ([{Suffix, Description, Id}]),
 * as their suffixes joined with ";".
 */
public class SplitTablesConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Suffixes, not the descriptions or ids, make up the alias.
        return join(value, "Suffix");
    }
}
