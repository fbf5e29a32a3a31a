// Stand-in for the platform's environment check: whether this is an OEM environment, from the context.
package kd.bos.servicehelper.devportal;

import kd.bos.context.RequestContext;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(String.valueOf(RequestContext.get().getSetting("oem")));
    }
}
