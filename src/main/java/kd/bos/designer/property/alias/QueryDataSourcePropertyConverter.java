package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * A query data source, as QueryDynSourcePlugIn returns it ({DataSourceId, DataSourceName}), as its
 * name.
 */
public class QueryDataSourcePropertyConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // DataSourceName is shown and DataSourceId ignored; non-maps give null.
        return value instanceof Map ? text(((Map<?, ?>) value).get("DataSourceName")) : null;
    }
}
