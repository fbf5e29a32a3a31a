// Stand-in for the platform's custom basedata filter column of a report list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CustomBaseDataFilterColumnAp extends ControlAp<Object> {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }
}
