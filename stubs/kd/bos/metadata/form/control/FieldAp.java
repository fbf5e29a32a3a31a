// Stand-in for the platform's field control: the field it shows.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    public String getFieldId() {
        return str("FieldId");
    }

    @SuppressWarnings("unchecked")
    public Field<?> getField() {
        return (Field<?>) props.get("Field");
    }

    public boolean isFireUpdEvt() {
        return bool("FireUpdEvt");
    }
}
