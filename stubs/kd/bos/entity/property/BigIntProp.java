// Stand-in for the platform's big integer field property: a Long value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BigIntProp extends DynamicSimpleProperty {
    public BigIntProp(String name) {
        super(name, Long.class, 0L);
    }
}
