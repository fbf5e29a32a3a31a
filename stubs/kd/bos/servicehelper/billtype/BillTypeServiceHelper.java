// Stand-in for the platform's bill type service: moves the stored bill types (bos_billtype rows) of a form to its new number.
package kd.bos.servicehelper.billtype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BillTypeServiceHelper {
    public static void updateBillTypeFormId(String newFormId, String oldFormId) {
        for (DynamicObject row : MemoryStore.get().query("bos_billtype", new QFilter[] { new QFilter("billformid", "=", oldFormId) })) {
            row.set("billformid", newFormId);
            MemoryStore.get().save("bos_billtype", row);
        }
    }
}
