// Stand-in for the platform's flex (auxiliary) property of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FlexProp extends DynamicSimpleProperty {
    public FlexProp(String name) {
        super(name, Object.class, null);
    }
}
