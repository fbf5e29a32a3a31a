// Stand-in for the platform's main entity type of a bill or base data: the entity's name, fields and primary key.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The "id" field, typed by its stored values (a Long id when no row gives one). */
    public DynamicSimpleProperty getPrimaryKey() {
        IDataEntityProperty id = getProperty("id");
        return id instanceof DynamicSimpleProperty ? (DynamicSimpleProperty) id : new DynamicSimpleProperty("id", Long.class, null);
    }
}
