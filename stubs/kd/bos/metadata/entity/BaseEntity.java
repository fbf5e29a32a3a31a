// Stand-in for the platform's basedata entity: its name and number fields.
package kd.bos.metadata.entity;

public class BaseEntity extends BillEntity {
    public String getNameFieldId() {
        return str("NameFieldId");
    }

    public String getNumberFieldId() {
        return str("NumberFieldId");
    }
}
