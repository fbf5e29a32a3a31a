// Stand-in for the platform's print template metadata: its header and the form it prints (EntityId).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class PrintMetadata extends AbstractMetadata {
    public String getEntityId() {
        return str("EntityId");
    }

    public void setEntityId(String entityId) {
        props.put("EntityId", entityId);
    }
}
