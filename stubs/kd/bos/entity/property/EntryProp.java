// Stand-in for the platform's entry property of an entity: its rows are of the entry type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    public EntryType getItemType() {
        return (EntryType) getDynamicCollectionItemPropertyType();
    }
}
