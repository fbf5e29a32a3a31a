// Stand-in for the platform's entity metadata helper: entity metadata and items from the designer's map form.
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class EntityMetadataUtil {
    public static EntityItem<?> getEntityItem(Map<String, Object> item) {
        return (EntityItem<?>) MetadataSerializer.fromMap(item);
    }

    public static EntityMetadata getEntityMetadata(List<Map<String, Object>> items) {
        EntityMetadata meta = new EntityMetadata();
        meta.setProperty("Items", MetadataSerializer.fromMap(items));
        return meta;
    }
}
