// Stand-in for the platform's mobile common filter column.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.filter.FilterColumnAp;

public class MobCommonFilterColumnAp extends FilterColumnAp {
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
