// Stand-in for the platform's tenant parameters: read from the example's context setting "tenantParams" ({tenant: {key: value}}).
package kd.bos.session;

import java.util.Map;

import kd.bos.context.RequestContext;

public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        Object all = RequestContext.get().getSetting("tenantParams");
        Object params = all instanceof Map ? ((Map<?, ?>) all).get(tenantId) : null;
        Object value = params instanceof Map ? ((Map<?, ?>) params).get(key) : null;
        return value == null ? null : value.toString();
    }
}
