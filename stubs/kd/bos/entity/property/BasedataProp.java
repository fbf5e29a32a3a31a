// Stand-in for the platform's base data field property: a reference to a stored row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;

public class BasedataProp extends DynamicSimpleProperty implements IBasedataField {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity. */
    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The referenced row for a value: a row stays, a blank value is none, a key is looked up in the store. */
    public DynamicObject lookUp(Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return value == null || value.toString().trim().isEmpty() ? null : MemoryStore.get().find(baseEntityId, value);
    }
}
