// Stand-in for the platform's common filter column: field, default value, must-input.
package kd.bos.metadata.filter;

public class CommonFilterColumnAp extends FilterColumnAp {
    public String getFieldName() {
        return str("FieldName");
    }

    public String getDefValue() {
        return str("DefValue");
    }

    public boolean isMustInput() {
        return bool("MustInput");
    }
}
