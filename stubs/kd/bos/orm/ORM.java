// Stand-in for the platform's ORM: queries the rows of the in-memory store, and whether a stored row exists.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MemoryStore.get().typeOf(entity), null);
        rows.addAll(MemoryStore.get().query(entity, filters));
        return rows;
    }

    public boolean exists(String entity, Object pk) {
        return MemoryStore.get().find(entity, pk) != null;
    }
}
