// Stand-in for the platform's multi-select basedata field property: references rows of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicSimpleProperty implements IBasedataField {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        // A plain Object here; the platform holds a collection of rows.
        super(name, Object.class, null);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
