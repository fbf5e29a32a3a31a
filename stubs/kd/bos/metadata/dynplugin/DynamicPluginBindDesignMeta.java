// Stand-in for the platform's design metadata of a dynamic plug-in binding: stored as bos_dynpluginbind
// rows; its cache holds entries by binding id in a region of the in-memory store.
package kd.bos.metadata.dynplugin;

import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.orm.MemoryStore;

@DataEntityTypeAttribute(name = "bos_dynpluginbind")
public class DynamicPluginBindDesignMeta {
    public static void clearCacheByBindIds(List<Object> ids) {
        ids.forEach(id -> MemoryStore.get().cache("DynamicPluginBindDesignMeta").remove(String.valueOf(id)));
    }
}
