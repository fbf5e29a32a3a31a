// Stand-in for the platform's operation parameter: status field and value, after-operation, save-before-submit and version check.
package kd.bos.metadata.entity.operation;

import java.util.Map;

public class SaveParameter extends OperationParameter {
    private String statusFieldId;
    private String value;
    private String afterOperation;
    private Map<String, Object> saveOpSetting;
    private boolean checkDataVersion;

    public void setStatusFieldId(String statusFieldId) {
        this.statusFieldId = statusFieldId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAfterOperation(String afterOperation) {
        this.afterOperation = afterOperation;
    }

    public void setSaveOpSetting(Map<String, Object> saveOpSetting) {
        this.saveOpSetting = saveOpSetting;
    }

    public void setCheckDataVersion(boolean checkDataVersion) {
        this.checkDataVersion = checkDataVersion;
    }
}
