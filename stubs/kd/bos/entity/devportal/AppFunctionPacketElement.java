// Stand-in for the platform's function unit of an app: a stored row of bos_devportal_bizunit (number, parent unit).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public class AppFunctionPacketElement {
    private final DynamicObject row;

    public AppFunctionPacketElement(DynamicObject row) {
        this.row = row;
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
