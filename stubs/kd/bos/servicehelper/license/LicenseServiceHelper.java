// Stand-in for the platform's licence service: the product mode of the licence in the example's context
// ("licenseMode"; none given, no mode).
package kd.bos.servicehelper.license;

import kd.bos.context.RequestContext;

public class LicenseServiceHelper {
    public static int getModeType() {
        Object mode = RequestContext.get().getSetting("licenseMode");
        return mode == null ? 0 : Integer.parseInt(mode.toString());
    }
}
