// Stand-in for the platform's developer-portal helper: the environment region from the example's context.
package kd.bos.servicehelper.util;

import kd.bos.context.RequestContext;

public class DevportalCommonUtil {
    public static String genEnvRegion() {
        Object region = RequestContext.get().getSetting("envRegion");
        return region == null ? null : region.toString();
    }

    /** Whether the apps are kept in Git: the context's "gitManage". */
    public static boolean isGitManageType() {
        return Boolean.TRUE.equals(RequestContext.get().getSetting("gitManage"));
    }
}
