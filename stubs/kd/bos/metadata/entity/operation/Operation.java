// Stand-in for the platform's operation of an entity: its type and parameter.
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class Operation extends AbstractElement {
    public String getOperationType() {
        return str("OperationType");
    }

    public Object getParameter() {
        return props.get("Parameter");
    }
}
