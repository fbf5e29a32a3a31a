// Stand-in for the platform's entity type helper: the filter columns of an entity type, one for each property
// ({fieldName, compareTypes}), offering the comparisons to a field only when the parameter asks for them.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareTypeDto;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<CompareTypeDto> types = new ArrayList<>();
        for (CompareTypeDto t : CompareTypeDto.ALL) {
            if (parameter.needFieldCompareType || !t.isFieldCompare()) {
                types.add(t);
            }
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : parameter.entityType.getProperties()) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", p.getName());
            column.put("compareTypes", types);
            columns.add(column);
        }
        return columns;
    }
}
