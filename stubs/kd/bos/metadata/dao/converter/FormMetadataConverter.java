// Stand-in for the platform's form content converter: "formmeta" becomes the form, "entitymeta" its bound entity.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataConverter implements IMetadataConverter {
    @Override
    public AbstractMetadata convertTo(Map<String, Object> content) {
        FormMetadata form = (FormMetadata) MetadataSerializer.fromMap(content.get("formmeta"));
        if (content.get("entitymeta") != null) {
            form.bindEntityMetadata((EntityMetadata) MetadataSerializer.fromMap(content.get("entitymeta")));
        }
        return form;
    }
}
