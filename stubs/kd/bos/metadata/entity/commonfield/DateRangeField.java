// Stand-in for the platform's date range field: its start and end fields.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<Object> {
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
