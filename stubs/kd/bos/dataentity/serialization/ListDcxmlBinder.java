// Stand-in for the platform's binder of a typed serializer: the types it knows (none here; metadata types serialize by _Type_).
package kd.bos.dataentity.serialization;

import java.util.List;

public class ListDcxmlBinder {
    public ListDcxmlBinder(boolean onlyDbProperty, List<String> types) {
    }
}
