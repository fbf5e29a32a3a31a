// Stand-in for the platform's query data source of a report list: the data source entity's id.
package kd.bos.metadata.entity.report;

import kd.bos.metadata.AbstractElement;

public class QueryDataSource extends AbstractElement {
    public String getDataSourceId() {
        return str("DataSourceId");
    }
}
