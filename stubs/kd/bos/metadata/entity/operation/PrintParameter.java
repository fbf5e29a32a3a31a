// Stand-in for the platform's operation parameter: print template choice, paging and margins.
package kd.bos.metadata.entity.operation;

public class PrintParameter extends OperationParameter {
    private Object showSelectPrintForm;
    private Object turnoffpaging;
    private Object removemargin;

    public void setShowSelectPrintForm(Object showSelectPrintForm) {
        this.showSelectPrintForm = showSelectPrintForm;
    }

    public void setTurnoffpaging(Object turnoffpaging) {
        this.turnoffpaging = turnoffpaging;
    }

    public void setRemovemargin(Object removemargin) {
        this.removemargin = removemargin;
    }
}
