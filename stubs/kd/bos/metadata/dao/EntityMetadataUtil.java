// Stand-in for the platform's entity metadata helper: entity metadata from the designer's item maps.
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataUtil {
    /** The entity metadata of these items (entities and fields, each with its _Type_; the first is the main entity). */
    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        meta.setProperty("Items", MetadataSerializer.fromMap(items));
        if (!meta.getItems().isEmpty()) {
            meta.setId(meta.getItems().get(0).getId());
        }
        return meta;
    }
}
