// Stand-in for the platform's operation business rule of an operation: type, key, name, precondition and parameter.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class OpBizRuleElement extends AbstractElement {
    public String getRuleType() {
        return str("RuleType");
    }

    public void setRuleType(String ruleType) {
        props.put("RuleType", ruleType);
    }

    public String getPrecondition() {
        return str("Precondition");
    }

    public void setPrecondition(String precondition) {
        props.put("Precondition", precondition);
    }

    public void setPreconditionDesc(LocaleString desc) {
        props.put("PreconditionDesc", desc);
    }

    public String getParameter() {
        return str("Parameter");
    }

    public void setParameter(String parameter) {
        props.put("Parameter", parameter);
    }
}
