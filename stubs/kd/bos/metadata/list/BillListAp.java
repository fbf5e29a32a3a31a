// Stand-in for the platform's list control of a bill list: the entity it lists.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class BillListAp extends ContainerAp<Object> {
    public String getEntityId() {
        return str("EntityId");
    }

    public void setEntityId(String value) {
        props.put("EntityId", value);
    }
}
