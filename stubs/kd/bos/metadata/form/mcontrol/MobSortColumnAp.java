// Stand-in for the platform's sort column of a mobile list: the field it sorts by.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ControlAp;

public class MobSortColumnAp extends ControlAp<Object> {
    public String getFieldName() {
        return str("FieldName");
    }
}
