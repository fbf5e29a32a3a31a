// Stand-in for the platform's operation parameter: whether the list is exported as shown.
package kd.bos.metadata.entity.operation;

public class ExportParameter extends OperationParameter {
    private Object byList;

    public void setByList(Object byList) {
        this.byList = byList;
    }
}
