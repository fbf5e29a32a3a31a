// Stand-in for the platform's multi-language text property: an OrmLocaleValue, a new empty one by default.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {
    public MuliLangTextProp(String name) {
        super(name, OrmLocaleValue.class, null);
    }

    @Override
    public Object createDefaultValue() {
        return new OrmLocaleValue();
    }
}
