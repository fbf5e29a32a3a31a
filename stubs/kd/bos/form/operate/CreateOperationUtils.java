// Stand-in for the platform's operation maker: a new operation of a type for an entry, in the designer's map form.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;

public class CreateOperationUtils {
    public static Map<String, Object> createOperationByTypeAndId(String opType, String entryId) {
        String id = Uuid16.create().toString();
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("EntryId", entryId);
        Map<String, Object> op = new HashMap<>();
        op.put("Id", id);
        op.put("Key", opType.toLowerCase() + "_" + id.substring(0, 4).toLowerCase());
        String name = opType;
        for (OperationType type : OperationTypeCache.loadAll().getOpTypes()) {
            if (type.getId().equalsIgnoreCase(opType) && type.getName() != null) {
                name = type.getName().toString();
            }
        }
        op.put("Name", name);
        op.put("OperationType", opType);
        op.put("Parameter", parameter);
        return op;
    }
}
