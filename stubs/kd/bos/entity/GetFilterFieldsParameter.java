// Stand-in for the platform's parameter of the filter fields of an entity type: which fields and compare types to offer.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    final MainEntityType entityType;
    boolean needMulBasedataField;
    boolean needFieldCompareType;
    boolean compatibleProductMode;
    boolean needBasedataIdField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }

    public void setNeedFieldCompareType(boolean needFieldCompareType) {
        this.needFieldCompareType = needFieldCompareType;
    }

    public void setbCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }

    public void setNeedBasedataIdField(boolean needBasedataIdField) {
        this.needBasedataIdField = needBasedataIdField;
    }
}
