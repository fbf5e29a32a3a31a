// Stand-in for the platform's operation parameter: status field and value and whether links are kept.
package kd.bos.metadata.entity.operation;

public class ValidParameter extends OperationParameter {
    private Object statusFieldId;
    private Object value;
    private Boolean keepLink;

    public void setStatusFieldId(Object statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setKeepLink(Boolean keepLink) {
        this.keepLink = keepLink;
    }
}
