// Stand-in for the platform's mobile table column: the field it shows.
package kd.bos.metadata.form.mcontrol.mobtable.tablecolumn;

import kd.bos.metadata.form.ControlAp;

public class MobTableColumnAp extends ControlAp<Object> {
    public String getMobTableField() {
        return str("MobTableField");
    }
}
