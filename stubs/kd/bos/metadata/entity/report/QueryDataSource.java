// Stand-in for the platform's report data source that names a query entity: its id and name.
package kd.bos.metadata.entity.report;

public class QueryDataSource {
    private String dataSourceId;
    private String dataSourceName;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
}
