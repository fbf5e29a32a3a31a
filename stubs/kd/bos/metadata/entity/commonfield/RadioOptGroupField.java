// Stand-in for the platform's radio group field.
package kd.bos.metadata.entity.commonfield;

public class RadioOptGroupField extends Field<Object> {
}
