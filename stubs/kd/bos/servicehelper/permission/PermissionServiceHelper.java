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
}
