// Stand-in for the platform's ORM: whether a stored row exists.
package kd.bos.orm;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entity, Object pk) {
        return MemoryStore.get().find(entity, pk) != null;
    }
}
