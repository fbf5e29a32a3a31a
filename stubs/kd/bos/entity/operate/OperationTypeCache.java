// Stand-in for the platform's operation type list: the types that act on stored entity data (not on the form only).
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.orm.MemoryStore;

public class OperationTypeCache {
    private static final Set<String> ENTITY_TYPES = new HashSet<>(Arrays.asList("save", "submit", "unsubmit",
            "audit", "unaudit", "delete", "enable", "disable", "donothing"));

    /** The configured operation type with this id, or null. */
    public static OperationType LoadSingle(String id) {
        for (OperationType t : OperationTypeLoader.loadAll().getOpTypes()) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** The operation types: the rows of bos_operationtype in the data store (id, name, desc, srcapp, srctype). */
    public static OperationTypes loadAll() {
        OperationTypes types = new OperationTypes();
        for (DynamicObject r : MemoryStore.get().query("bos_operationtype", null)) {
            types.getOpTypes().add(new OperationType(String.valueOf(r.getPkValue()), r.getLocaleString("name"),
                    r.getLocaleString("desc"), r.getString("srcapp"), r.getString("srctype")));
        }
        return types;
    }

    public static boolean isEntityOperation(String type) {
        return ENTITY_TYPES.contains(type);
    }
}
