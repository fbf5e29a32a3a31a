// Stand-in for the platform's filter field: a property path of an entity type resolved to its property
// (through base data and entries), with the captions along the path.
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

    private FilterField(DynamicProperty fieldProp, LocaleString caption) {
        this.fieldProp = fieldProp;
        this.caption = caption;
    }

    /** The field of a path such as "org.name" or "entry.qty", or null when a part is not found. */
    public static FilterField create(MainEntityType type, String path) {
        IDataEntityType current = type;
        IDataEntityProperty prop = null;
        StringBuilder caption = new StringBuilder();
        for (String part : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            prop = ((DynamicObjectType) current).getProperty(part);
            if (prop == null) {
                return null;
            }
            LocaleString name = prop.getDisplayName();
            caption.append(caption.length() == 0 ? "" : ".").append(name == null ? prop.getName() : name.toString());
            current = prop instanceof IBasedataField ? ((IBasedataField) prop).getComplexType()
                    : prop instanceof EntryProp ? ((EntryProp) prop).getItemType() : null;
        }
        return new FilterField((DynamicProperty) prop, new LocaleString(caption.toString()));
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
