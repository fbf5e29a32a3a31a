// Stand-in for the platform's list column: the field it shows.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<Object> {
    public String getListFieldId() {
        return str("ListFieldId");
    }
}
