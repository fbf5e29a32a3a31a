// Stand-in for the platform's ListGridViewAp layout control (the grid view of a list): its client rules and columns.
package kd.bos.metadata.list;

import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class ListGridViewAp extends ContainerAp<Object> {
    public List<FormRule> getClientRules() {
        return list("ClientRules");
    }
}
