// Stand-in for the platform's date-time field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name, java.util.Date.class, "date");
    }

    private String relateOrg;

    /** The organization field whose time zone this date follows. */
    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }
}
