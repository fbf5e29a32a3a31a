// Stand-in for the platform's parsed expression: its variables, from the stand-in formula engine.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {
    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public Set<String> getVars() {
        return new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expression)));
    }
}
