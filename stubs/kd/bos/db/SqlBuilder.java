// Stand-in for the platform's SQL builder: SQL text and its parameters, appended in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "column in (?, ...)" with one parameter for each value. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(")");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        return appendIn(" " + column, values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
