// Stand-in for the platform's main entity type of a bill or base data: the entity's name and fields.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entries of the entity by name: their row types. */
    public java.util.Map<String, DynamicObjectType> getAllEntities() {
        java.util.Map<String, DynamicObjectType> entities = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                entities.put(p.getName(), ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }
}
