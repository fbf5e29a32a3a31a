// Stand-in for the platform's condition of a rule: the expression and its readable description, as the condition form returns them.
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
