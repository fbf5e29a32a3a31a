// Stand-in for the platform's decimal field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class, "number");
    }

    private String controlPropName;

    /** The field (currency, unit) whose precision this amount follows. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
