// Stand-in for the platform's multi-select combo field.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
