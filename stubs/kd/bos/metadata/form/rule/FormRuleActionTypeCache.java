// Stand-in for the platform's cache of form rule action types: the rows of bos_formruleactiontype in the data store (id, name).
package kd.bos.metadata.form.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class FormRuleActionTypeCache {
    public static FormRuleActionType geFormRuleActionType(String id) {
        for (DynamicObject r : MemoryStore.get().query("bos_formruleactiontype", new QFilter[] { new QFilter("id", "=", id) })) {
            return new FormRuleActionType(r.getString("id"), r.getString("name"));
        }
        return null;
    }
}
