// Stand-in for the platform's ORM: queries the rows of the in-memory store.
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

    /** Whether the entity has a stored row with this id. */
    public boolean exists(String entity, Object id) {
        return MemoryStore.get().find(entity, id) != null;
    }
}
