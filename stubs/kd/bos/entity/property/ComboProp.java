// Stand-in for the platform's combo field property: a text value with its items (value to caption).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, Object defaultValue, Map<String, ?> items) {
        super(name, String.class, defaultValue);
        items.forEach((k, v) -> this.items.put(k, String.valueOf(v)));
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
