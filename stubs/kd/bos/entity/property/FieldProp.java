// Stand-in for the platform's field property: a simple value with the kind of filter control that filters it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private final String filterControlType;

    public FieldProp(String name, Class<?> type, String filterControlType) {
        super(name, type, null);
        this.filterControlType = filterControlType;
    }

    public String getFilterControlType() {
        return filterControlType;
    }
}
