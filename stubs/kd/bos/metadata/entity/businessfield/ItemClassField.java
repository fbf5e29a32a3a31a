// Stand-in for the platform's multi-type basedata field: its type field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassField extends Field<Object> {
    public String getTypeFieldId() {
        return str("TypeFieldId");
    }
}
