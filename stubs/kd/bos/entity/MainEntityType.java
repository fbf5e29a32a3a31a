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

    /** The fields by name, the entries' fields too. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        getAllEntities().values().forEach(entry -> entry.getProperties().forEach(p -> fields.putIfAbsent(p.getName(), p)));
        return fields;
    }
}
