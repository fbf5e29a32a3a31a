// Stand-in for the platform's ORM helper: the layout form of a stored bos_billtype row; for mobile, its "mobformid"
// when it has one ("isMobFormId" true), else its "billformid".
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.MemoryStore;

public class ORMUtil {
    public static Map<String, String> getFormIdByBillTypeId(long billTypeId, boolean mobile) {
        Map<String, String> result = new HashMap<>();
        DynamicObject type = MemoryStore.get().find("bos_billtype", billTypeId);
        if (type == null) {
            return result;
        }
        boolean mob = mobile && StringUtils.isNotBlank(type.getString("mobformid"));
        result.put("formId", mob ? type.getString("mobformid") : type.getString("billformid"));
        result.put("isMobFormId", String.valueOf(mob));
        return result;
    }
}
