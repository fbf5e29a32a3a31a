// Stand-in for the platform's radio field.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
