// Stand-in for the platform's date-time field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name, java.util.Date.class, "date");
    }
}
