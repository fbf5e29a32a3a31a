// Stand-in for the platform's filter column of a filter view: the field it filters.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class FilterColumnAp extends ControlAp<Object> {
    public String getFieldName() {
        return str("FieldName");
    }
}
