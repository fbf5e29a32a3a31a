// Stand-in for the platform's list of operation business-rule types.
package kd.bos.entity.operate.bizrule;

import java.util.ArrayList;
import java.util.List;

public class OpBizRuleTypes {
    private final List<OpBizRuleType> ruleTypes = new ArrayList<>();

    public List<OpBizRuleType> getRuleTypes() {
        return ruleTypes;
    }
}
