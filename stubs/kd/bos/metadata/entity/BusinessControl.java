// Stand-in for the platform's business control of a bill entity: whether it has bill types.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class BusinessControl extends AbstractElement {
    public boolean isBillType() {
        return bool("BillType");
    }

    public boolean isEnableImport() {
        return bool("EnableImport");
    }

    public void setEnableImport(Boolean value) {
        props.put("EnableImport", value);
    }
}
