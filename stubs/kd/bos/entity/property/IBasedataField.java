// Stand-in for the platform's basedata field contract: the type of the referenced entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {
    DynamicObjectType getComplexType();
}
