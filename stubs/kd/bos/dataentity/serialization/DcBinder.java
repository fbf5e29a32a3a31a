// Stand-in for the platform's serialization binder: how the serialized text of a type becomes its object.
package kd.bos.dataentity.serialization;

import java.util.function.Function;

public class DcBinder {
    private final Function<String, Object> reader;

    public DcBinder(Function<String, Object> reader) {
        this.reader = reader;
    }

    private String lcId;

    /** The language the locale values of the next read belong to. */
    public void setLCId(String lcId) {
        this.lcId = lcId;
    }

    public Object read(String text) {
        return reader.apply(text);
    }
}
