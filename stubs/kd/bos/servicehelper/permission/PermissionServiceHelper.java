// Stand-in for the platform's permission service: 1 when the context's "permissions" grant
// "<entity>/<item>" (optionally "<app>:<entity>/<item>"), else 0.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.context.RequestContext;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        Object granted = RequestContext.get().getSetting("permissions");
        if (granted instanceof List) {
            List<?> list = (List<?>) granted;
            if (list.contains(entity + "/" + permItem) || list.contains(appId + ":" + entity + "/" + permItem)) {
                return 1;
            }
        }
        return 0;
    }

    /** The admin app range of a user: the context's "adminApps" when it gives them, else no range. */
    public static kd.bos.permission.api.AdminAppResult getAdminApps(long userId, boolean checkEnable) {
        Object apps = RequestContext.get().getSetting("adminApps");
        if (!(apps instanceof List)) {
            return new kd.bos.permission.api.AdminAppResult(false, null);
        }
        List<String> ids = new java.util.ArrayList<>();
        ((List<?>) apps).forEach(a -> ids.add(a.toString()));
        return new kd.bos.permission.api.AdminAppResult(true, ids);
    }
}
