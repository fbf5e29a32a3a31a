// Stand-in for the platform's group field: its group table.
package kd.bos.metadata.entity.businessfield;

public class GroupField extends BasedataField {
    public String getGroupTableName() {
        return str("GroupTableName");
    }
}
