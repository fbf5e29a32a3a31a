// Stand-in for the platform's public parameters: the context's "publicParams".
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class ParameterReader {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadPublicParameterFromCache() {
        Object p = RequestContext.get().getSetting("publicParams");
        return p instanceof Map ? new HashMap<>((Map<String, Object>) p) : new HashMap<>();
    }
}
