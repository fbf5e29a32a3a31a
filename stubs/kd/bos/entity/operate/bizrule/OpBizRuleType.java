// Stand-in for the platform's operation business-rule type: id, name, description, settings form and source, from a stored row.
package kd.bos.entity.operate.bizrule;

import kd.bos.dataentity.entity.LocaleString;

public class OpBizRuleType {
    private String id;
    private LocaleString name;
    private LocaleString desc;
    private String settingFormId;
    private String srcApp;
    private String srcType;

    public OpBizRuleType() {
    }

    public OpBizRuleType(String id, String name, String desc, String settingFormId, String srcApp, String srcType) {
        this.id = id;
        this.name = name == null ? null : new LocaleString(name);
        this.desc = desc == null ? null : new LocaleString(desc);
        this.settingFormId = settingFormId;
        this.srcApp = srcApp;
        this.srcType = srcType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public void setSettingFormId(String settingFormId) {
        this.settingFormId = settingFormId;
    }

    public String getSrcApp() {
        return srcApp;
    }

    public String getSrcType() {
        return srcType;
    }
}
