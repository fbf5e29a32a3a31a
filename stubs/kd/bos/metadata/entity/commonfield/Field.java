// Stand-in for the platform's field of an entity: column, encryption and the field it is controlled by.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    public String getFieldName() {
        return str("FieldName");
    }

    public boolean isMustInput() {
        return bool("MustInput");
    }

    public String getIsv() {
        return str("Isv");
    }

    public boolean isEncrypt() {
        return bool("Encrypt");
    }

    @SuppressWarnings("unchecked")
    public Field<?> getControlField() {
        return (Field<?>) props.get("ControlField");
    }
}
