// Stand-in for the platform's main organisation field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MainOrgProp extends DynamicSimpleProperty {
    public MainOrgProp(String name) {
        super(name, Object.class, null);
    }
}
