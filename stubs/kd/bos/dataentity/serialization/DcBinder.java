// Stand-in for the platform's serialization binder: the types a typed serializer knows, or how the serialized text of a type becomes its object.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DcBinder {
    private final List<IDataEntityType> types;
    private final Function<String, Object> reader;

    public DcBinder(List<IDataEntityType> types) {
        this.types = types;
        this.reader = null;
    }

    public DcBinder(Function<String, Object> reader) {
        this.types = null;
        this.reader = reader;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }

    public Object read(String text) {
        return reader.apply(text);
    }
}
