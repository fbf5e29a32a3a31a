// Stand-in for the platform's operation parameter: the entry copied, whether related entities are copied and where the copy goes.
package kd.bos.metadata.entity.operation;

public class CopyEntryParameter extends OperationParameter {
    private Object entryId;
    private Object isCopyRelateEntity;
    private String copyEntryPos;

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public void setIsCopyRelateEntity(Object isCopyRelateEntity) {
        this.isCopyRelateEntity = isCopyRelateEntity;
    }

    public void setCopyEntryPos(String copyEntryPos) {
        this.copyEntryPos = copyEntryPos;
    }
}
