// Stand-in for the platform's entry of an entity: its table and primary key field.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
    public String getEntryPkFieldName() {
        return str("EntryPkFieldName");
    }
}
