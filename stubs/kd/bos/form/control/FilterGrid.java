// Stand-in for the platform's filter grid: the entity, columns and condition sent to it are recorded on the view; its
// state holds that condition with the rows a user typed in.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String number) {
        view.record("setEntityNumber", "key", key, "value", number);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        view.record("setFilterColumns", "key", key, "fields", fieldNames(columns));
    }

    public void setFieldColumns(List<Map<String, Object>> columns) {
        view.record("setFieldColumns", "key", key, "fields", fieldNames(columns));
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        view.record("setFilterValue", "key", key, "rows", new ArrayList<>(condition.getFilterRow()));
    }

    public void setEncoding() {
        view.record("setEncoding", "key", key);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** Rows a user typed into the grid, after those it holds. */
    public void input(List<SimpleFilterRow> rows) {
        state.condition.getFilterRow().addAll(rows);
    }

    private static List<Object> fieldNames(List<Map<String, Object>> columns) {
        List<Object> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.get("fieldName")));
        return names;
    }

    /** What the client holds of the grid: its condition. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
