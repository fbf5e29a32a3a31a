package kd.bos.designer.property.alias;

/**
 * The org functions picked for an org field ([{Name}]) joined with ";".
 */
public class OrgFuncsConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each org function contributes only its Name entry.
        return join(value, "Name");
    }
}
