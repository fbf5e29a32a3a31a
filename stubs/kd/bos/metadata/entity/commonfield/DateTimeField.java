// Stand-in for the platform's date-time field: its design default and its allowed range (yyyy-MM-dd).
package kd.bos.metadata.entity.commonfield;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.property.FieldDefValue;

public class DateTimeField extends Field<Object> {
    public FieldDefValue buildDesignDefValue() {
        String v = str("DefValue");
        return v == null || v.isEmpty() ? null : new FieldDefValue(v);
    }

    public Date getDesignMinDate() {
        return date("MinDate");
    }

    public Date getDesignMaxDate() {
        return date("MaxDate");
    }

    private Date date(String name) {
        String v = str(name);
        try {
            return v == null || v.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(v);
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + ": " + v, e);
        }
    }
}
