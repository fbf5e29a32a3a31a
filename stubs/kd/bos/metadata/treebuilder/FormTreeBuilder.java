// Stand-in for the platform's metadata tree builder: form and entity metadata from the designer's item maps.
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class FormTreeBuilder {

    /** The items (controls, each with its _Type_) of a form; the first is the form's root control. */
    public static FormMetadata deserialzeFormMetadata(List<Map<String, Object>> items) {
        FormMetadata meta = new FormMetadata();
        meta.setProperty("Items", MetadataSerializer.fromMap(items));
        return meta;
    }

    public static EntityMetadata deserializeEntityMetadata(List<Map<String, Object>> items) {
        return EntityMetadataUtil.getEntityMetadata(items);
    }
}
