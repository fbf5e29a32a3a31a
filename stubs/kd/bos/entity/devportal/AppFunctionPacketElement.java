// Stand-in for the platform's function packet (business unit) of an app: a stored row of bos_devportal_bizunit
// (id, name, number, parent unit).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {
    private final DynamicObject row;

    public AppFunctionPacketElement(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return String.valueOf(row.getPkValue());
    }

    public LocaleString getName() {
        return row.getLocaleString("name");
    }

    public String getNumber() {
        return row.getString("number");
    }

    /** The parent unit's id; blank for a unit at the top of its app. */
    public String getParentId() {
        String parent = row.getString("parentid");
        return parent == null ? "" : parent;
    }
}
