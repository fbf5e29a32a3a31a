// Stand-in for the platform's attachment field property: a type that field trees can leave out.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AttachmentProp extends DynamicSimpleProperty {
    public AttachmentProp(String name) {
        super(name, Object.class, null);
    }
}
