// Stand-in for the platform's id generator: new long ids from the in-memory store's sequence.
package kd.bos.id;

import kd.bos.orm.MemoryStore;

public class ID {
    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static long genLongId() {
        return MemoryStore.get().newId();
    }
}
