// Stand-in for the platform's condition row of a query entity: left, operator, right and logic.
package kd.bos.entity.mulentities;

import kd.bos.metadata.AbstractElement;

public class QSConditionRow extends AbstractElement {
    public Object getLeftItem() {
        return props.get("LeftItem");
    }

    public void setLeftItem(Object value) {
        props.put("LeftItem", value);
    }

    public Object getRightItem() {
        return props.get("RightItem");
    }

    public void setRightItem(Object value) {
        props.put("RightItem", value);
    }

    public String getCompareOp() {
        return str("CompareOp");
    }

    public void setCompareOp(String value) {
        props.put("CompareOp", value);
    }

    public String getLogicOp() {
        return str("LogicOp");
    }

    public void setLogicOp(String value) {
        props.put("LogicOp", value);
    }
}
