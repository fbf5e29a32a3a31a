// Stand-in for the platform's design default of a field: its value text.
package kd.bos.entity.property;

public class FieldDefValue {
    private final String value;

    public FieldDefValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
