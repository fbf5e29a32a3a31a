// Stand-in for the platform's business cloud service: the cloud (bos_devportal_bizcloud row) an app's row names in "bizcloud".
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = MemoryStore.get().find("bos_devportal_bizapp", appId);
        Object cloud = app == null ? null : QFilter.valueOf(app, "bizcloud");
        return cloud == null ? null : MemoryStore.get().find("bos_devportal_bizcloud", cloud);
    }
}
