// Stand-in for the platform's business cloud service: the stored clouds (bos_devportal_bizcloud), and the cloud
// an app's row names in "bizcloud".
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds = new DynamicObjectCollection(MemoryStore.get().typeOf("bos_devportal_bizcloud"), null);
        clouds.addAll(MemoryStore.get().query("bos_devportal_bizcloud", null));
        return clouds;
    }

    /** The cloud the app belongs to. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = MemoryStore.get().find("bos_devportal_bizapp", appId);
        Object cloud = app == null ? null : QFilter.valueOf(app, "bizcloud");
        return cloud == null ? null : MemoryStore.get().find("bos_devportal_bizcloud", cloud);
    }
}
