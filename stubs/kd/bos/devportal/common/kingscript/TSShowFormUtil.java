// Stand-in for the platform's script editor helper: the service app of a business app is its stored "deployapp", else the app itself.
package kd.bos.devportal.common.kingscript;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.MemoryStore;

public class TSShowFormUtil {
    public static String getTSEditerServiceAppid(String bizAppId, String defaultAppId) {
        DynamicObject app = MemoryStore.get().find("bos_devportal_bizapp", bizAppId);
        if (app == null) {
            return defaultAppId;
        }
        return StringUtils.isNotBlank(app.getString("deployapp")) ? app.getString("deployapp") : bizAppId;
    }
}
