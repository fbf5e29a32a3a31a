// Stand-in for the platform's base of the basedata fields: the filter condition set on the field (kept in map form).
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.metadata.entity.commonfield.Field;

public class AbstractBasedataField extends Field<Object> {
    @SuppressWarnings("unchecked")
    public FilterCondition getFilter() {
        Object v = props.get("Filter");
        return v instanceof Map ? new JSONObject((Map<String, Object>) v).toJavaObject(FilterCondition.class) : (FilterCondition) v;
    }
}
