// Stand-in for the platform's id generator: new long ids from the in-memory store's sequence.
package kd.bos.id;

import kd.bos.orm.MemoryStore;

public class ID {
    public static long genLongId() {
        return MemoryStore.get().newId();
    }
}
