// Stand-in for the platform's variable-length text property (a text primary key, for one): a String value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class VarcharProp extends DynamicSimpleProperty {
    public VarcharProp(String name) {
        super(name, String.class, "");
    }
}
