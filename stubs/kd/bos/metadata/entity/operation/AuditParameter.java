// Stand-in for the platform's operation parameter: audit status field and value, comment field and version check.
package kd.bos.metadata.entity.operation;

public class AuditParameter extends OperationParameter {
    private Object statusFieldId;
    private Object value;
    private Object commentFieldId;
    private boolean checkDataVersion;

    public void setStatusFieldId(Object statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCommentFieldId(Object commentFieldId) {
        this.commentFieldId = commentFieldId;
    }

    public void setCheckDataVersion(boolean checkDataVersion) {
        this.checkDataVersion = checkDataVersion;
    }
}
