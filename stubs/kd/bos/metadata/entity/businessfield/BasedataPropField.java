// Stand-in for the platform's basedata property field: the basedata field it reads.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {
    public String getRefBaseFieldId() {
        return str("RefBaseFieldId");
    }
}
