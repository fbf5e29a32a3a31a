// Stand-in for the platform's runtime cache of operation dynamic plug-ins: entries by plug-in id in a region of the in-memory store.
package kd.bos.entity.dynplugin;

import java.util.List;

import kd.bos.orm.MemoryStore;

public class EntityDynamicPluginCache {
    public static void clearCacheByDynPluginIds(List<Object> ids) {
        ids.forEach(id -> MemoryStore.get().cache("EntityDynamicPluginCache").remove(String.valueOf(id)));
    }
}
