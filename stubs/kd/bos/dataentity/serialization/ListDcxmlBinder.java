// Stand-in for the platform's serialization binder: the types a serializer knows.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder extends DcBinder {
    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        super(types);
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return getTypes();
    }
}
