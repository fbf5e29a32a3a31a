// Stand-in for the platform's loader of operation business-rule types: the rows of bos_opbizruletype in the data store
// (id, name, desc, settingformid, srcapp, srctype).
package kd.bos.entity.operate.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class OpBizRuleTypeLoader {
    public static OpBizRuleTypes load() {
        OpBizRuleTypes types = new OpBizRuleTypes();
        for (DynamicObject r : MemoryStore.get().query("bos_opbizruletype", null)) {
            types.getRuleTypes().add(new OpBizRuleType(r.getString("id"), r.getString("name"), r.getString("desc"),
                    r.getString("settingformid"), r.getString("srcapp"), r.getString("srctype")));
        }
        return types;
    }
}
