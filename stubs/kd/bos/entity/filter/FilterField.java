// Stand-in for the platform's filter field: a property path ("a" or "a.b", through base data and entries) of an
// entity type resolved to its property, with the captions along the path, the property it starts from, the
// referenced property it reaches and the parent of the last one; or just a field of a form that a filter row can compare to.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;

public class FilterField {
    private final DynamicProperty fieldProp;
    private final LocaleString caption;
    private IDataEntityProperty srcFieldProp;
    private IDataEntityProperty refProp1;
    private IDataEntityProperty latestParent;
    private String fieldName;

    private FilterField(DynamicProperty fieldProp, LocaleString caption) {
        this.fieldProp = fieldProp;
        this.caption = caption;
    }

    public FilterField(String fieldName) {
        this(null, null);
        this.fieldName = fieldName;
    }

    /** The field of a path such as "org.name" or "entry.qty", or null when a part is not found. */
    public static FilterField create(MainEntityType type, String path) {
        IDataEntityType current = type;
        IDataEntityProperty prop = null;
        IDataEntityProperty parent = null;
        IDataEntityProperty[] first = new IDataEntityProperty[2];
        StringBuilder caption = new StringBuilder();
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (current == null) {
                return null;
            }
            parent = prop;
            prop = ((DynamicObjectType) current).getProperty(parts[i]);
            if (prop == null) {
                return null;
            }
            if (i < 2) {
                first[i] = prop;
            }
            LocaleString name = prop.getDisplayName();
            caption.append(caption.length() == 0 ? "" : ".").append(name == null ? prop.getName() : name.toString());
            current = prop instanceof IBasedataField ? ((IBasedataField) prop).getComplexType()
                    : prop instanceof EntryProp ? ((EntryProp) prop).getItemType() : null;
        }
        FilterField field = new FilterField((DynamicProperty) prop, new LocaleString(caption.toString()));
        field.srcFieldProp = first[0];
        field.refProp1 = first[1];
        field.latestParent = parent;
        field.fieldName = path;
        return field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public LocaleString getCaption() {
        return caption;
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
