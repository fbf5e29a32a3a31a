// Stand-in for the platform's operation business-rule set service: its cache is the "opbizruleset" cache region.
package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

public class OpBizRuleSetServiceHelper {
    /** Keeps the operation keys that use a rule on an entity, under "entity.rule" in the cache region. */
    public static void saveOpBizRuleSet(String entityNumber, String opBizRule, java.util.List<String> opKeys) {
        MemoryStore.get().cache("opbizruleset").put(entityNumber + "." + opBizRule, opKeys);
    }

    public static void clearCache() {
        MemoryStore.get().cache("opbizruleset").clear();
    }
}
