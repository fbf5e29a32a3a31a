// Stand-in for the platform's text field property: a String value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    public TextProp(String name) {
        super(name, String.class, "");
    }
}
