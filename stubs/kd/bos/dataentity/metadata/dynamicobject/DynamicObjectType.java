// Stand-in for the platform's dynamic entity type: properties added by name, rows created from it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DynamicObjectType extends DataEntityType {

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        super(name);
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) super.getProperty(name);
    }

    public void addProperty(DynamicProperty property) {
        getProperties().add(property);
    }
}
