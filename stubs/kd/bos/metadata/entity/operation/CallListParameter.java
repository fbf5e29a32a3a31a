// Stand-in for the platform's operation parameter: how the list is shown.
package kd.bos.metadata.entity.operation;

public class CallListParameter extends OperationParameter {
    private String showType;

    public void setShowType(String showType) {
        this.showType = showType;
    }
}
