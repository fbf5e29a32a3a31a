// Stand-in for the platform's print template content converter: "formmeta" becomes the print metadata.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataSerializer;

public class PrintMetadataConverter implements IMetadataConverter {
    @Override
    public AbstractMetadata convertTo(Map<String, Object> content) {
        return (AbstractMetadata) MetadataSerializer.fromMap(content.get("formmeta"));
    }
}
