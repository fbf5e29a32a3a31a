// Stand-in for the platform's flex field: the basedata field it refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class FlexField extends Field<Object> {
    public String getRefBaseFieldId() {
        return str("RefBaseFieldId");
    }
}
