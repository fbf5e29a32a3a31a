// Stand-in for the platform's organisation service: the org relation types are the stored rows of
// "bos_org_relationtype" (number, name).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class OrgServiceHelper {
    public static List<Map<String, String>> getAllOrgRelationType() {
        List<Map<String, String>> types = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().query("bos_org_relationtype", null)) {
            Map<String, String> type = new HashMap<>();
            type.put("number", row.getString("number"));
            type.put("name", row.getString("name"));
            types.add(type);
        }
        return types;
    }
}
