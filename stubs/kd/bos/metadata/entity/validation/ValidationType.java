// Stand-in for the platform's validation type: id, name, description and source, from a stored row.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class ValidationType {
    private final String id;
    private final LocaleString name;
    private final LocaleString desc;
    private final String srcApp;
    private final String srcType;

    public ValidationType(String id, String name, String desc, String srcApp, String srcType) {
        this.id = id;
        this.name = new LocaleString(name);
        this.desc = new LocaleString(desc);
        this.srcApp = srcApp;
        this.srcType = srcType;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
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
