// Stand-in for the platform's operation parameter: the operation after a delete, the list delete scope and the draft reference check.
package kd.bos.metadata.entity.operation;

public class DelParameter extends OperationParameter {
    private Object operationKey;
    private Object listDelScope;
    private Boolean draftValidReference;

    public void setOperationKey(Object operationKey) {
        this.operationKey = operationKey;
    }

    public void setListDelScope(Object listDelScope) {
        this.listDelScope = listDelScope;
    }

    public void setDraftValidReference(Boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }
}
