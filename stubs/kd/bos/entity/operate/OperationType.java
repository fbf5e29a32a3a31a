// Stand-in for the platform's operation type definition: its id and default name.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private final String id;
    private final LocaleString name;
    private LocaleString desc;
    private String srcApp;
    private String srcType;

    public OperationType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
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
