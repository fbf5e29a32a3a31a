// Stand-in for the platform's operation type definition: its id, default name, the form that edits its parameter,
// and whether it validates the form.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private final String id;
    private LocaleString name;
    private String settingFormId;
    private boolean formValidate;
    private LocaleString desc;
    private String srcApp;
    private String srcType;

    public OperationType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public OperationType(String id, String settingFormId, boolean formValidate) {
        this.id = id;
        this.settingFormId = settingFormId;
        this.formValidate = formValidate;
    }

    public OperationType(String id, LocaleString name, LocaleString desc, String srcApp, String srcType) {
        this(id, name);
        this.desc = desc;
        this.srcApp = srcApp;
        this.srcType = srcType;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public boolean isFormValidate() {
        return formValidate;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public String getSrcApp() {
        return srcApp;
    }

    public String getSrcType() {
        return srcType;
    }
}
