// Stand-in for the platform's bill reference field: the bill entity it refers to.
package kd.bos.metadata.entity.businessfield;

public class RefBillField extends AbstractBasedataField {
    public String getBillEntityId() {
        return str("BillEntityId");
    }
}
