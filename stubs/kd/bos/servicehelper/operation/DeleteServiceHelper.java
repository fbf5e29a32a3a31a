// Stand-in for the platform's delete service: removes the stored rows that meet the filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.get().delete(entity, filters);
    }
}
