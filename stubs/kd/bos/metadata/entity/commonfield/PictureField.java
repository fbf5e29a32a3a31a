// Stand-in for the platform's picture field: a field that mobile card lists show as a picture column.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
