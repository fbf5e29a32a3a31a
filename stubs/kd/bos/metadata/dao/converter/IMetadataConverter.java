// Stand-in for the platform's designer content converter: designer content to metadata.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public interface IMetadataConverter extends MetadataConverter {
    AbstractMetadata convertTo(Map<String, Object> content);
}
