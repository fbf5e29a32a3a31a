// Stand-in for the platform's runtime cache of form dynamic plug-ins: entries by plug-in id in a region of the in-memory store.
package kd.bos.form.dynplugin;

import java.util.List;

import kd.bos.orm.MemoryStore;

public class FormDynamicPluginCache {
    public static void clearCacheByDynPluginIds(List<Object> ids) {
        ids.forEach(id -> MemoryStore.get().cache("FormDynamicPluginCache").remove(String.valueOf(id)));
    }
}
