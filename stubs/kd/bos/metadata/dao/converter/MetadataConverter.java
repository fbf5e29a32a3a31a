// Stand-in for the platform's converter of designer content to metadata.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public interface MetadataConverter {
    AbstractMetadata convertTo(Map<String, Object> content);
}
