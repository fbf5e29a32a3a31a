// Stand-in for the platform's multi-select basedata field: its basedata type and its own table.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }

    public String getTableName() {
        return str("TableName");
    }
}
