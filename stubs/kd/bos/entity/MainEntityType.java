// Stand-in for the platform's main entity type of a bill or base data: the entity's name, fields and primary key.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The primary key: the "id" property. */
    public DynamicSimpleProperty getPrimaryKey() {
        return (DynamicSimpleProperty) getProperty("id");
    }
}
