// Stand-in for the platform's check box group field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxGroupField extends Field<Object> {
}
