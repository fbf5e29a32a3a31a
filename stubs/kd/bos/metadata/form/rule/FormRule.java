// Stand-in for the platform's form rule: its type and extra properties.
package kd.bos.metadata.form.rule;

import java.util.Map;
import kd.bos.metadata.entity.rule.BizRule;

public class FormRule extends BizRule {
    public String getRuleType() {
        return str("RuleType");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getExtProps() {
        return (Map<String, Object>) props.get("ExtProps");
    }
}
