// Stand-in for the platform's query filter: a condition on a property, joined with and/or, evaluated
// against the stored rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();
    private String rightSide;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter from an expression "left op right" whose sides are numbers, quoted texts or property paths. */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(.+?)\\s*(!=|<>|=)\\s*(.+?)\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported expression " + expression);
        }
        QFilter f = new QFilter(m.group(1), m.group(2), null);
        f.rightSide = m.group(3);
        return f;
    }

    private static Object side(DynamicObject row, String side) {
        if (side.matches("-?\\d+(\\.\\d+)?")) {
            return side;
        }
        return side.startsWith("'") ? side.substring(1, side.length() - 1) : valueOf(row, side);
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter or(QFilter other) {
        ors.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether a row meets this filter: its own condition and every and, or any of the ors. */
    public boolean test(DynamicObject row) {
        boolean ok = rightSide == null ? compare(valueOf(row, property))
                : same(side(row, property), side(row, rightSide)) == "=".equals(cp);
        for (QFilter f : ands) {
            ok = ok && f.test(row);
        }
        for (QFilter f : ors) {
            ok = ok || f.test(row);
        }
        return ok;
    }

    /** The value of a property path such as "bizappid.number" on a row. */
    public static Object valueOf(DynamicObject row, String path) {
        Object v = row;
        String[] parts = path.trim().split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (v instanceof List && i > 0) {
                EntryValues each = new EntryValues();
                String rest = String.join(".", java.util.Arrays.copyOfRange(parts, i, parts.length));
                ((List<?>) v).forEach(r -> each.add(valueOf((DynamicObject) r, rest)));
                return each;
            }
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) v;
            v = o.containsProperty(part) ? o.get(part) : null;
        }
        if (v instanceof DynamicObject && !path.contains(".")) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null ? a.toString().equals(b.toString()) : Objects.equals(a, b);
    }

    private boolean in(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singleton(value);
        for (Object v : values) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    /** The values of a field in each row of an entry: a row meets a condition on it when one of them does. */
    private static class EntryValues extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    private boolean compare(Object actual) {
        if (actual instanceof EntryValues) {
            return ((EntryValues) actual).stream().anyMatch(this::compare);
        }
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "is null":
                return actual == null || actual.toString().trim().isEmpty();
            case "is not null":
                return actual != null && !actual.toString().trim().isEmpty();
            case "like":
                return actual != null && actual.toString().matches(
                        value.toString().replace(".", "\\.").replace("%", ".*").replace("_", "."));
            // Operators other than those above, such as ">" or "<", throw here, while the
            // platform's filter also accepts them.
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (rightSide != null ? rightSide
                : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
    }
}
