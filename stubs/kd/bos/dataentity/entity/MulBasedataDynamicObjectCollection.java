// Stand-in for the platform's rows of a multi-select basedata field.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType, DynamicObject parent) {
        super(itemType, parent);
    }
}
