// Stand-in for the platform's operation parameter: whether related entities and empty rows are copied.
package kd.bos.metadata.entity.operation;

public class CopyParameter extends OperationParameter {
    private Object isCopyRelateEntity;
    private boolean copyEmptyRow;

    public void setIsCopyRelateEntity(Object isCopyRelateEntity) {
        this.isCopyRelateEntity = isCopyRelateEntity;
    }

    public void setCopyEmptyRow(boolean copyEmptyRow) {
        this.copyEmptyRow = copyEmptyRow;
    }
}
