// Stand-in for the platform's report filter control: whether input is required.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ContainerAp;

public class ReportFilterAp extends ContainerAp<Object> {
    public boolean isFilterMustInput() {
        return bool("FilterMustInput");
    }

    public void setFilterMustInput(boolean value) {
        props.put("FilterMustInput", value);
    }
}
