// Stand-in for the platform's operation parameter: status field, value and whether the whole bill is converted.
package kd.bos.metadata.entity.operation;

public class StatusConvertParameter extends OperationParameter {
    private String statusFieldId;
    private String value;
    private Boolean fullBillOperate;

    public void setStatusFieldId(String statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setFullBillOperate(Boolean fullBillOperate) {
        this.fullBillOperate = fullBillOperate;
    }
}
