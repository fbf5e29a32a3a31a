// Stand-in for the platform's multi-language text field of an entity.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<Object> {
}
