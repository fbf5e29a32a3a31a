// Stand-in for the platform's operation parameter: the entity and its bill id field.
package kd.bos.metadata.entity.operation;

public class FlowchartParameter extends OperationParameter {
    private String entityName;
    private String billIdField;

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setBillIdField(String billIdField) {
        this.billIdField = billIdField;
    }
}
