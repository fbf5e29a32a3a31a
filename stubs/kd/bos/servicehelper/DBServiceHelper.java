// Stand-in for the platform's id service: a new string id each call.
package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

public class DBServiceHelper {
    public static String genStringId() {
        return Long.toString(MemoryStore.get().newId(), 36).toUpperCase() + "ID";
    }
}
