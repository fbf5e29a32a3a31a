// Stand-in for the platform's entity type cache: one entity type per entity number.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class EntityMetadataCache {
    private static final Map<String, DataEntityType> TYPES = new HashMap<>();

    public static DataEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, DataEntityType::new);
    }
}
