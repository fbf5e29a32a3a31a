// Stand-in for the platform's serialization binder: the types a typed serializer knows, or how the serialized text of a type becomes its object.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;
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

    /** A binder that finds the types by name through tryBindToType. */
    public DcBinder() {
        this(new java.util.ArrayList<>());
    }

    /** The known type of this name, or null. */
    public IDataEntityType tryBindToType(String typeName, Map<String, String> props) {
        for (IDataEntityType t : types) {
            if (t.getName().equals(typeName)) {
                return t;
            }
        }
        return null;
    }

    private String lcId;

    /** The language the locale values of the next read belong to. */
    public void setLCId(String lcId) {
        this.lcId = lcId;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }

    public Object read(String text) {
        return reader.apply(text);
    }
}
