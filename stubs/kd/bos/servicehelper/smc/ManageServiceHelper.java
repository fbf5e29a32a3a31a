// Stand-in for the platform's system management service: the ids of the stored clouds and apps marked disabled.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ManageServiceHelper {
    public static Set<String> getDisabledCloudIds() {
        return disabled("bos_devportal_bizcloud");
    }

    public static Set<String> getDisabledAppIds() {
        return disabled("bos_devportal_bizapp");
    }

    private static Set<String> disabled(String entity) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : MemoryStore.get().query(entity, new QFilter[] { new QFilter("disabled", "=", true) })) {
            ids.add(String.valueOf(row.getPkValue()));
        }
        return ids;
    }
}
