// Stand-in for the platform's operation parameter: the form opened and how.
package kd.bos.metadata.entity.operation;

public class OpenFormParameter extends OperationParameter {
    private String form;
    private String modelType;
    private String showType;
    private String targetKey;
    private String mobileBillNumber;

    public void setForm(String form) {
        this.form = form;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setMobileBillNumber(String mobileBillNumber) {
        this.mobileBillNumber = mobileBillNumber;
    }
}
