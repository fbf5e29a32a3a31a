// Stand-in for the platform's base data field contract: the type of the referenced entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField extends IDataEntityProperty {
    DynamicObjectType getComplexType();
}
