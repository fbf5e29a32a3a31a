// Stand-in for the platform's data cache of an entity type: rows by primary key and filter results, removable.
package kd.bos.orm.datamanager;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private static final Map<String, Map<Object, Object>> ROWS = new HashMap<>();
    private static final Map<String, Map<Object, Object>> FILTERS = new HashMap<>();

    private final String type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type.getName();
    }

    public void put(Object pk, Object row) {
        ROWS.computeIfAbsent(type, k -> new HashMap<>()).put(pk, row);
    }

    public Object get(Object pk) {
        return ROWS.getOrDefault(type, new HashMap<>()).get(pk);
    }

    public void removeByPrimaryKey(Object[] pks) {
        for (Object pk : pks) {
            ROWS.getOrDefault(type, new HashMap<>()).remove(pk);
        }
    }

    public void removeByFilterDt() {
        FILTERS.remove(type);
    }
}
