// Stand-in for the platform's operation type: its id, the form that edits its parameter, and whether it validates the form.
package kd.bos.entity.operate;

public class OperationType {
    private final String id;
    private final String settingFormId;
    private final boolean formValidate;

    public OperationType(String id, String settingFormId, boolean formValidate) {
        this.id = id;
        this.settingFormId = settingFormId;
        this.formValidate = formValidate;
    }

    public String getId() {
        return id;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public boolean isFormValidate() {
        return formValidate;
    }
}
