// Stand-in for the platform's dynamic property: a named slot of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;

    protected DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The value a new object holds for this property. */
    public abstract Object createDefaultValue();

    @Override
    public String toString() {
        return name;
    }
}
