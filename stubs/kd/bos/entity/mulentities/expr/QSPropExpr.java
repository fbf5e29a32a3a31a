// Stand-in for the platform's query expression naming a property of an entity (by alias or number).
package kd.bos.entity.mulentities.expr;

import kd.bos.metadata.AbstractElement;

public class QSPropExpr extends AbstractElement {
    public QSPropExpr() {
    }

    public QSPropExpr(String entityAlias, String propName) {
        props.put("EntityAlias", entityAlias);
        props.put("PropName", propName);
    }

    public String getPropName() {
        return str("PropName");
    }

    @Override
    public String toString() {
        return str("EntityAlias") + "." + getPropName();
    }
}
