// Stand-in for the platform's serialization binder: the types a typed serializer knows.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DcBinder {
    private final List<IDataEntityType> types;

    public DcBinder(List<IDataEntityType> types) {
        this.types = types;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }
}
