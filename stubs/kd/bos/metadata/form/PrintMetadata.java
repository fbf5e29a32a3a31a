// Stand-in for the platform's print template metadata: its header, root control and the form it prints (EntityId).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class PrintMetadata extends AbstractMetadata {
    /** The root control of the template, with its plug-ins. */
    public FormAp getRootAp() {
        return (FormAp) props.get("RootAp");
    }

    public String getEntityId() {
        return str("EntityId");
    }

    public void setEntityId(String entityId) {
        props.put("EntityId", entityId);
    }
}
