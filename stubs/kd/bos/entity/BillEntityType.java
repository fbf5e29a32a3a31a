// Stand-in for the platform's bill entity type: its bill number field ("billno", else "number") and main organisation field.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return getProperty("billno") != null ? "billno" : "number";
    }

    /** The main organisation field, or null. */
    public MainOrgProp getMainOrgProperty() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof MainOrgProp) {
                return (MainOrgProp) p;
            }
        }
        return null;
    }
}
