// Stand-in for the platform's environment check: whether this is an OEM environment, from the context.
package kd.bos.servicehelper.devportal;

import kd.bos.context.RequestContext;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(String.valueOf(RequestContext.get().getSetting("oem")));
    }

    /** Whether the user may develop in the app: the app is among the context's "devApps". */
    public static boolean verifyPermission(String userId, String appId) {
        Object apps = RequestContext.get().getSetting("devApps");
        return apps instanceof java.util.List && ((java.util.List<?>) apps).contains(appId);
    }

    /** Whether another user locked the page: "result" and that user's name, from the context's "locks" (number: user name). */
    public static java.util.Map<String, Object> verifyLock(String userId, String number) {
        Object locks = RequestContext.get().getSetting("locks");
        Object user = locks instanceof java.util.Map ? ((java.util.Map<?, ?>) locks).get(number) : null;
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        info.put("result", user != null);
        info.put("username", user);
        return info;
    }
}
