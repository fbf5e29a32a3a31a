// Stand-in for the platform's query expression given as its text (a property path or a value).
package kd.bos.entity.mulentities.expr;

import kd.bos.metadata.AbstractElement;

public class QSIdentifierExpr extends AbstractElement {
    public QSIdentifierExpr() {
    }

    public QSIdentifierExpr(String expr) {
        props.put("Expr", expr);
    }

    public String getExpr() {
        return str("Expr");
    }

    @Override
    public String toString() {
        return getExpr();
    }
}
