// Stand-in for the platform's app metadata service: an app's metadata from its stored app row.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.MemoryStore;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
        DynamicObject app = MemoryStore.get().find("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setId(appId);
        meta.setKey(app.getString("number"));
        meta.setName(app.getLocaleString("name"));
        return meta;
    }
}
