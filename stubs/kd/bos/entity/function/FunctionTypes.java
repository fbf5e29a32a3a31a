// Stand-in for the platform's formula function types: the rows of bos_functiontype in the data store (id, name).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class FunctionTypes {
    private final List<String> ids = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        for (DynamicObject r : MemoryStore.get().query("bos_functiontype", null)) {
            types.ids.add(r.getString("id"));
        }
        return types;
    }

    public List<String> getIds() {
        return ids;
    }
}
