// Stand-in for the platform's CardEntryRowAp layout control: its client rules.
package kd.bos.metadata.form.cardentry;

import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class CardEntryRowAp extends ContainerAp<Object> {
    public List<FormRule> getClientRules() {
        return list("ClientRules");
    }
}
