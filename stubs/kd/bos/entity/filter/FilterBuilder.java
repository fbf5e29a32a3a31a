// Stand-in for the platform's filter builder: one query filter for the rows of a condition on an entity's fields
// (all to be met), and the text of the rows, its input checked against the entity's fields, the compare types and,
// for a comparison to a field, the compare fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterBuilder {
    private final FilterBuilderParameter parameter;
    private final FilterObject filterObject = new FilterObject();
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this(new FilterBuilderParameter(type, condition));
    }

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.parameter = parameter;
    }

    public void setTimeService(ITimeService timeService) {
    }

    public void setUserService(IUserService userService) {
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** The query filter of the rows; a field the entity does not have is an error. */
    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : parameter.condition.getFilterRow()) {
            String field = String.valueOf(row.getFieldName());
            if (parameter.type.findProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException("no field " + field + " on " + parameter.type.getName());
            }
            QFilter f = new QFilter(field, String.valueOf(row.getCompareType()), value(row));
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static Object value(SimpleFilterRow row) {
        return row.getValue() == null || row.getValue().isEmpty() ? null : row.getValue().get(0).getValue();
    }

    /** Builds the filter text; the flag is not used here. */
    public void buildFilter(boolean flag) {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : parameter.condition.getFilterRow()) {
            CompareTypeDto type = null;
            for (CompareTypeDto t : CompareTypeDto.ALL) {
                type = t.getId().equals(row.getCompareType()) ? t : type;
            }
            Object value = value(row);
            boolean known = parameter.type.getProperties().containsKey(String.valueOf(row.getFieldName()).split("\\.")[0]);
            if (parameter.checkInput && (!known || type == null)) {
                throw new KDBizException(String.format("过滤条件“%s %s”无效。", row.getFieldName(), row.getCompareType()));
            }
            if (parameter.checkInput && (value == null || value.toString().isEmpty())) {
                throw new KDBizException(String.format("请输入“%s”的比较值。", row.getFieldName()));
            }
            if (type != null && type.isFieldCompare()) {
                boolean field = false;
                for (FilterField f : filterObject.compareFields) {
                    field |= f.getFieldName().equals(value);
                }
                if (parameter.checkInput && !field) {
                    throw new KDBizException(String.format("比较字段“%s”不存在。", value));
                }
                parts.add(row.getFieldName() + " " + type.getOperator() + " " + value);
            } else {
                parts.add(row.getFieldName() + " " + (type == null ? row.getCompareType() : type.getOperator()) + " '" + value + "'");
            }
        }
        filterObject.filter = String.join(" AND ", parts);
    }
}
