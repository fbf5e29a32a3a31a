// Stand-in for the platform's default value calculator: a date default given as yyyy-MM-dd or
// "today" is evaluated to a date; anything else gives null.
package kd.bos.entity.datamodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.property.FieldDefValue;

public class DefaultValueCalculator {
    public Object getValue2(Object model, Object row, Object field, FieldDefValue defValue) {
        String v = defValue.getValue();
        if (v == null || v.isEmpty()) {
            return null;
        }
        if ("today".equalsIgnoreCase(v)) {
            return new Date();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v);
        } catch (ParseException e) {
            return null;
        }
    }
}
