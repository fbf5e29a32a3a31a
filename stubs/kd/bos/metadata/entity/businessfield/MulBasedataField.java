// Stand-in for the platform's multi-select basedata field: its basedata type and its own table.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends AbstractBasedataField {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }

    public String getTableName() {
        return str("TableName");
    }
}
