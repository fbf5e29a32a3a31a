// Stand-in for the platform's time range field: its start and end fields.
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field<Object> {
    public String getStartDateFieldKey() {
        return str("StartDateFieldKey");
    }

    public String getStartDateFieldName() {
        return str("StartDateFieldName");
    }

    public String getEndDateFieldKey() {
        return str("EndDateFieldKey");
    }

    public String getEndDateFieldName() {
        return str("EndDateFieldName");
    }
}
