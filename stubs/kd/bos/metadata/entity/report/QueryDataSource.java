// Stand-in for the platform's report data source that names a query entity: its id and name.
package kd.bos.metadata.entity.report;

import kd.bos.metadata.AbstractElement;

public class QueryDataSource extends AbstractElement {
    public String getDataSourceId() {
        return str("DataSourceId");
    }

    public void setDataSourceId(String dataSourceId) {
        props.put("DataSourceId", dataSourceId);
    }

    public String getDataSourceName() {
        return str("DataSourceName");
    }

    public void setDataSourceName(String dataSourceName) {
        props.put("DataSourceName", dataSourceName);
    }
}
