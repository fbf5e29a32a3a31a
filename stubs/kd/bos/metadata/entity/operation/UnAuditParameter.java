// Stand-in for the platform's operation parameter: unaudit status field and value and comment field.
package kd.bos.metadata.entity.operation;

public class UnAuditParameter extends OperationParameter {
    private Object statusFieldId;
    private Object value;
    private Object commentFieldId;

    public void setStatusFieldId(Object statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCommentFieldId(Object commentFieldId) {
        this.commentFieldId = commentFieldId;
    }
}
