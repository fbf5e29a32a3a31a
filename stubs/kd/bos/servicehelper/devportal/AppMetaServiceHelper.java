// Stand-in for the platform's app metadata service: apps are the stored rows of bos_devportal_bizapp
// (number, name, inheritpath, bizcloud), their function units the rows of bos_devportal_bizunit (bizappid).
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean loadRef) {
        DynamicObject app = MemoryStore.get().find("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setId(appId);
        meta.setKey(app.getString("number"));
        meta.setName(app.getLocaleString("name"));
        meta.setProperty("Number", app.getString("number"));
        meta.setInheritPath(app.getString("inheritpath"));
        meta.setProperty("BizCloudID", String.valueOf(QFilter.valueOf(app, "bizcloud")));
        return meta;
    }

    public static AppFunctionPacketElement getFunctionPacketById(String unitId, String appId, boolean loadRef) {
        List<DynamicObject> rows = MemoryStore.get().query("bos_devportal_bizunit",
                new QFilter[] { new QFilter("id", "=", unitId), new QFilter("bizappid", "=", appId) });
        return rows.isEmpty() ? null : new AppFunctionPacketElement(rows.get(0));
    }
}
