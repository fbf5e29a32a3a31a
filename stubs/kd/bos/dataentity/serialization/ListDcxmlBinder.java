// Stand-in for the platform's serialization binder: the types a serializer knows (type names given alone add none;
// metadata types serialize by _Type_).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder extends DcBinder {
    public ListDcxmlBinder(boolean onlyDbProperty, List<?> types) {
        super(new ArrayList<IDataEntityType>());
        for (Object t : types) {
            if (t instanceof IDataEntityType) {
                getTypes().add((IDataEntityType) t);
            }
        }
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return getTypes();
    }
}
