// Stand-in for the platform's design metadata of a dynamic plug-in definition: stored as bos_dynplugin
// rows; its cache holds entries by definition id in a region of the in-memory store.
package kd.bos.metadata.dynplugin;

import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.orm.MemoryStore;

@DataEntityTypeAttribute(name = "bos_dynplugin")
public class DynamicPluginDesignMeta {
    public static void clearCacheByIds(List<Object> ids) {
        ids.forEach(id -> MemoryStore.get().cache("DynamicPluginDesignMeta").remove(String.valueOf(id)));
    }
}
