// Stand-in for the platform's operation parameter: the target entry and the focus after a row delete.
package kd.bos.metadata.entity.operation;

public class EntryOpParameter extends OperationParameter {
    private Object entryId;
    private String afterDelRowFocus;

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public void setAfterDelRowFocus(String afterDelRowFocus) {
        this.afterDelRowFocus = afterDelRowFocus;
    }
}
