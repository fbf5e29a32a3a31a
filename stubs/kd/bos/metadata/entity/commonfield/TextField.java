// Stand-in for the platform's text field: length limits and default.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
    public int getMaxLength() {
        return num("MaxLength");
    }

    public int getMinLength() {
        return num("MinLength");
    }

    public String getDefValue() {
        return str("DefValue");
    }
}
