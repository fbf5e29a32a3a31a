// Stand-in for the platform's common filter column: field, default value, must-input.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CommonFilterColumnAp extends ControlAp<Object> {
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
