// Stand-in for the platform's app reader: the number of an app, from its stored bos_devportal_bizapp row.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class AppReader {
    public static String getAppNumberById(String appId) {
        DynamicObject app = appId == null ? null : MemoryStore.get().find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
