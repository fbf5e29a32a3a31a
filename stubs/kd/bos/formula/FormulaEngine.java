// Stand-in for the platform's formula engine: tokenizes and parses a condition expression (operands, operators,
// parentheses, lists, function calls) and lists its variables; a bad character or a syntax error throws.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|('[^']*'|\"[^\"]*\")|([A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*)|(==|!=|<>|<=|>=|&&|\\|\\||[-+*/=<>(),\\[\\]!]))");
    private static final Set<String> WORD_OPS = new LinkedHashSet<>(Arrays.asList("and", "or", "in", "like"));
    private static final Set<String> CONSTANTS = new LinkedHashSet<>(Arrays.asList("null", "true", "false"));

    /** Checks the expression; throws a FormulaException on a bad character or a syntax error. */
    public static Object parseFormula(String expression) {
        new Parser(tokenize(expression)).parse();
        return expression;
    }

    /** The variable names of the expression, in order of first use. */
    public static String[] extractVariables(String expression) {
        Parser p = new Parser(tokenize(expression));
        p.parse();
        return p.vars.toArray(new String[0]);
    }

    private static List<String[]> tokenize(String expr) {
        List<String[]> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expr == null ? "" : expr);
        int pos = 0;
        while (pos < m.regionEnd() && !expr.substring(pos).trim().isEmpty()) {
            if (!m.find(pos) || m.start() != pos) {
                throw new FormulaException("Error: could not match input at " + pos);
            }
            String kind = m.group(1) != null || m.group(2) != null ? "value" : m.group(3) != null ? "name" : "op";
            String text = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            tokens.add(new String[] { kind, text });
            pos = m.end();
        }
        return tokens;
    }

    /** expr := unary (binop unary)*; unary := (not|-|!)* primary; primary := value | name[(args)] | (expr) | [args]. */
    private static class Parser {
        private final List<String[]> tokens;
        private final Set<String> vars = new LinkedHashSet<>();
        private int i;

        Parser(List<String[]> tokens) {
            this.tokens = tokens;
        }

        void parse() {
            if (tokens.isEmpty()) {
                throw error("empty expression");
            }
            expr();
            if (i < tokens.size()) {
                throw error("unexpected " + tokens.get(i)[1]);
            }
        }

        private FormulaException error(String detail) {
            return new FormulaException("语法错误: " + detail);
        }

        private boolean is(String text) {
            return i < tokens.size() && tokens.get(i)[1].equalsIgnoreCase(text) && !"value".equals(tokens.get(i)[0]);
        }

        private void expr() {
            unary();
            while (i < tokens.size() && isBinary()) {
                if (is("not")) {
                    i++;
                }
                i++;
                unary();
            }
        }

        private boolean isBinary() {
            String[] t = tokens.get(i);
            if ("op".equals(t[0])) {
                return !"(".equals(t[1]) && !")".equals(t[1]) && !"[".equals(t[1]) && !"]".equals(t[1]) && !",".equals(t[1]) && !"!".equals(t[1]);
            }
            return "name".equals(t[0]) && (WORD_OPS.contains(t[1].toLowerCase())
                    || "not".equalsIgnoreCase(t[1]) && i + 1 < tokens.size() && WORD_OPS.contains(tokens.get(i + 1)[1].toLowerCase()));
        }

        private void unary() {
            while (is("not") || is("-") || is("!")) {
                i++;
            }
            if (i >= tokens.size()) {
                throw error("missing operand");
            }
            String[] t = tokens.get(i++);
            if ("(".equals(t[1]) && "op".equals(t[0])) {
                expr();
                expect(")");
            } else if ("[".equals(t[1]) && "op".equals(t[0])) {
                args("]");
            } else if ("name".equals(t[0]) && !WORD_OPS.contains(t[1].toLowerCase())) {
                if (is("(")) {
                    i++;
                    args(")");
                } else if (!CONSTANTS.contains(t[1].toLowerCase())) {
                    vars.add(t[1]);
                }
            } else if (!"value".equals(t[0])) {
                throw error("unexpected " + t[1]);
            }
        }

        private void args(String close) {
            if (is(close)) {
                i++;
                return;
            }
            expr();
            while (is(",")) {
                i++;
                expr();
            }
            expect(close);
        }

        private void expect(String text) {
            if (!is(text)) {
                throw error("missing " + text);
            }
            i++;
        }
    }
}
