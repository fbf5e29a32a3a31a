// Stand-in for the platform's report list control: its query data source, column filter and sort.
package kd.bos.metadata.report;

import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.list.BillListAp;

public class ReportListAp extends BillListAp {
    public QueryDataSource getQueryDataSource() {
        return (QueryDataSource) props.get("QueryDataSource");
    }

    public boolean isColFilter() {
        return bool("ColFilter");
    }

    public void setColFilter(boolean value) {
        props.put("ColFilter", value);
    }

    public boolean isColSort() {
        return bool("ColSort");
    }

    public void setColSort(boolean value) {
        props.put("ColSort", value);
    }
}
