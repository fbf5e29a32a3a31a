// Stand-in for the platform's loader of validation types: the rows of bos_validationtype in the data store
// (id, name, desc, srcapp, srctype).
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class ValidationTypeLoader {
    public static ValidationTypes load() {
        ValidationTypes types = new ValidationTypes();
        for (DynamicObject r : MemoryStore.get().query("bos_validationtype", null)) {
            types.getTypes().add(new ValidationType(r.getString("id"), r.getString("name"), r.getString("desc"),
                    r.getString("srcapp"), r.getString("srctype")));
        }
        return types;
    }
}
