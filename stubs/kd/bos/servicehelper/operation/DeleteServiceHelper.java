// Stand-in for the platform's delete service: removes the stored rows that meet the filters (and their
// table rows, for the entities the save service writes to tables).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        for (DynamicObject row : MemoryStore.get().query(entity, filters)) {
            SaveServiceHelper.tableRow(entity, row, true);
        }
        return MemoryStore.get().delete(entity, filters);
    }
}
