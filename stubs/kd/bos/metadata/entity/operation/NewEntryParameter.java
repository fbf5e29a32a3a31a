// Stand-in for the platform's operation parameter: the target entry.
package kd.bos.metadata.entity.operation;

public class NewEntryParameter extends OperationParameter {
    private Object entryId;

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }
}
