// Stand-in for the platform's join property of a query: a property that reaches a joined entity.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class JoinProperty extends DynamicSimpleProperty {
    private final DynamicObjectType joinedType;

    public JoinProperty(String name, DynamicObjectType joinedType) {
        super(name, Object.class, null);
        this.joinedType = joinedType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return joinedType;
    }
}
