// Stand-in for the platform's basedata field: the basedata type it refers to.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }
}
