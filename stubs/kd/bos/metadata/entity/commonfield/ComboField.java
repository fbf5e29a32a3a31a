// Stand-in for the platform's combo field: its length.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<Object> {
    public int getMaxLength() {
        return num("MaxLength");
    }

    public List<ComboItem> getItems() {
        return list("Items");
    }
}
