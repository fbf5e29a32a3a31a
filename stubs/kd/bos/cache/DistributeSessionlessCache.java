// Stand-in for the platform's distributed cache: keys and values in a region of the in-memory store.
package kd.bos.cache;

import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object> region;

    DistributeSessionlessCache(Map<String, Object> region) {
        this.region = region;
    }

    /** Keeps the value; the time to live has no effect in one short run. */
    public void put(String key, String value, int timeoutSeconds) {
        region.put(key, value);
    }

    public String get(String key) {
        Object v = region.get(key);
        return v == null ? null : v.toString();
    }
}
