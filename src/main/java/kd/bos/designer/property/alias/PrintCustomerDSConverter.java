package kd.bos.designer.property.alias;

/**
 * The custom data sources of a print template ([{Name}]) joined with ";".
 */
public class PrintCustomerDSConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each data source contributes only its Name entry.
        return join(value, "Name");
    }
}
