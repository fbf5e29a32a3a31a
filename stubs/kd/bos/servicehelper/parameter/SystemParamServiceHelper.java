// Stand-in for the platform's parameter service: an app's parameters from the context's "appParams" by app id.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Object all = RequestContext.get().getSetting("appParams");
        Object app = all instanceof Map ? ((Map<String, Object>) all).get(param.getAppId()) : null;
        return app instanceof Map ? new HashMap<>((Map<String, Object>) app) : null;
    }
}
