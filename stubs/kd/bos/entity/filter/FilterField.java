// Stand-in for the platform's filter field: a field path ("a" or "a.b") resolved on an entity type, with
// the property it starts from, the referenced property it reaches and the parent of the last one.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;

public class FilterField {
    private IDataEntityProperty srcFieldProp;
    private IDataEntityProperty refProp1;
    private IDataEntityProperty latestParent;

    /** The field of this path, or null when its first part is no property of the type. */
    public static FilterField create(MainEntityType type, String fieldName) {
        String[] parts = fieldName.split("\\.");
        FilterField field = new FilterField();
        field.srcFieldProp = type.findProperty(parts[0]);
        if (field.srcFieldProp == null) {
            return null;
        }
        if (parts.length > 1) {
            field.latestParent = field.srcFieldProp;
            field.refProp1 = field.srcFieldProp instanceof IBasedataField
                    ? ((IBasedataField) field.srcFieldProp).getComplexType().findProperty(parts[1]) : null;
        }
        return field;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getRefProp1() {
        return refProp1;
    }

    public IDataEntityProperty getLatestParent() {
        return latestParent;
    }
}
