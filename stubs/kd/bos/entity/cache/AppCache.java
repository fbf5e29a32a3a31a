// Stand-in for the platform's app cache: text values by key in a region of the in-memory store's caches.
package kd.bos.entity.cache;

import kd.bos.orm.MemoryStore;

public class AppCache {
    private final String region;

    private AppCache(String region) {
        this.region = region;
    }

    public static AppCache get(String region) {
        return new AppCache(region);
    }

    public void put(String key, String value) {
        MemoryStore.get().cache(region).put(key, value);
    }
}
