// Stand-in for the platform's picture field property: a type that field trees can leave out.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PictureProp extends DynamicSimpleProperty {
    public PictureProp(String name) {
        super(name, Object.class, null);
    }
}
