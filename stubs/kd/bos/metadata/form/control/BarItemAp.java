// Stand-in for the platform's toolbar button of a form layout: its operation, position and dropdown items.
package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    public void setOperationKey(String operationKey) {
        props.put("OperationKey", operationKey);
    }

    public void setIndex(int index) {
        props.put("Index", index);
    }

    public List<DropdownItem> getDropdownItems() {
        return list("DropdownItems");
    }
}
