// Stand-in for the platform's scheme filter column: the field it filters on.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class SchemeFilterColumnAp extends ControlAp<Object> {
    public String getFieldName() {
        return str("FieldName");
    }
}
