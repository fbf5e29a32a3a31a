// Stand-in for the platform's business rule of an entity or form: its id and the ISV that owns it.
package kd.bos.metadata.entity.rule;

import kd.bos.metadata.AbstractElement;

public class BizRule extends AbstractElement {
    public String getIsv() {
        return str("Isv");
    }
}
