// Stand-in for the platform's summary target of an amount field: the field summed into.
package kd.bos.entity;

import kd.bos.metadata.AbstractElement;

public class SummaryToField extends AbstractElement {
    public String getFieldId() {
        return str("FieldId");
    }

    public String getFieldKey() {
        return str("FieldKey");
    }
}
