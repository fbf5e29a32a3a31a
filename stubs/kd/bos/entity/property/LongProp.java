// Stand-in for the platform's long property: a Long value; a reference-id companion of a base data field says so.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    private final boolean refId;

    public LongProp(String name, boolean refId) {
        super(name, Long.class, 0L);
        this.refId = refId;
    }

    public boolean isRefId() {
        return refId;
    }
}
