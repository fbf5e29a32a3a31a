// Stand-in for the platform's service locator: services by interface; the parameter helper answers
// the root org from the context ("rootOrgId", 100000 by default).
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.param.service.IParameterHelperService;

public class ServiceSvcFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        register(IParameterHelperService.class, (IParameterHelperService) () -> {
            Object org = RequestContext.get().getSetting("rootOrgId");
            return org == null ? 100000L : Long.parseLong(org.toString());
        });
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type);
    }
}
