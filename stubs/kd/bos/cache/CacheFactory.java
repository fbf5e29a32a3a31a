// Stand-in for the platform's cache factory: caches kept in regions of the in-memory store.
package kd.bos.cache;

import kd.bos.orm.MemoryStore;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(MemoryStore.get().cache(region == null ? "distribute" : region));
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
