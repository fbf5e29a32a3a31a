// Stand-in for the platform's trace span: tags are kept only while real-time tracing is on, which the example never turns on.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String name, Object value) {
        tags.put(name, value);
    }

    @Override
    public void close() {
    }
}
