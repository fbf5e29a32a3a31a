// Stand-in for the platform's join relation of a query entity: the entities joined, how, and on which conditions.
package kd.bos.entity.mulentities;

import java.util.List;

import kd.bos.metadata.AbstractElement;

public class QuerySourceJoinRelation extends AbstractElement {
    public String getEntityNumber() {
        return str("EntityNumber");
    }

    public void setEntityNumber(String value) {
        props.put("EntityNumber", value);
    }

    public String getRelEntityNumber() {
        return str("RelEntityNumber");
    }

    public void setRelEntityNumber(String value) {
        props.put("RelEntityNumber", value);
    }

    public String getJoinType() {
        return str("JoinType");
    }

    public void setJoinType(String value) {
        props.put("JoinType", value);
    }

    public List<QSConditionRow> getCondition() {
        return list("Condition");
    }

    public void addCondition(QSConditionRow row) {
        getCondition().add(row);
    }
}
