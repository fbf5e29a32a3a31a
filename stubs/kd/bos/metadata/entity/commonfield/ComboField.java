// Stand-in for the platform's combo field: its length.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<Object> {
    public int getMaxLength() {
        return num("MaxLength");
    }
}
