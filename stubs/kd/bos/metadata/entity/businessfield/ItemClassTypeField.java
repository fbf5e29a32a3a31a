// Stand-in for the platform's type field of a multi-type basedata field: its types.
package kd.bos.metadata.entity.businessfield;

import java.util.List;
import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassTypeField extends Field<Object> {
    public List<Object> getItemTypes() {
        return list("ItemTypes");
    }
}
