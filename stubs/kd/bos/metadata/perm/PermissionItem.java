// Stand-in for the platform's permission item of an entity: the item and its position.
package kd.bos.metadata.perm;

import kd.bos.metadata.AbstractElement;

public class PermissionItem extends AbstractElement {
    public String getItemId() {
        return str("ItemId");
    }

    public void setItemId(String value) {
        props.put("ItemId", value);
    }

    public String getIsv() {
        return str("Isv");
    }

    public String getIndex() {
        return str("Index");
    }

    public void setIndex(String value) {
        props.put("Index", value);
    }
}
