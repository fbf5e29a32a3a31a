// Stand-in for the platform's licence service: the licence model type from the context (0 when none).
package kd.bos.service;

import kd.bos.context.RequestContext;

public class CoreLicenseService {
    public static int getModelType() {
        Object t = RequestContext.get().getSetting("licenseModelType");
        return t == null ? 0 : Integer.parseInt(t.toString());
    }
}
