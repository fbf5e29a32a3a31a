// Stand-in for the platform's environment type: production and system upgrade flags from the context ("prodEnv", "deploying").
package kd.bos.metadata.devportal;

import kd.bos.context.RequestContext;

public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return Boolean.TRUE.equals(RequestContext.get().getSetting("prodEnv"));
    }

    public static boolean isDeploying() {
        return Boolean.TRUE.equals(RequestContext.get().getSetting("deploying"));
    }
}
