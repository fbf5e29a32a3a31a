// Stand-in for the platform's options of an entity field tree: header only or an entity's scope, and the item types left out.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntityFieldTreeBuildOption {
    private final List<Class<?>> invalidClassTypes = new ArrayList<>();
    private boolean onlyBillHead = true;
    private String currentEntity;
    private boolean includeChildEntity = true;
    private boolean includeParentEntity = true;
    private boolean includeBDRefProp;
    private boolean includeAllMasterProps;
    private boolean includeBDPropPK;
    private boolean specialTreatmentMulBDProp;
    private boolean testIncludeFiledNumber;

    public void addInvalidClassTypes(Class<?>... types) {
        invalidClassTypes.addAll(Arrays.asList(types));
    }

    public List<Class<?>> getInvalidClassTypes() {
        return invalidClassTypes;
    }

    /** Whether base data fields show their referenced properties as children (this stand-in builds none). */
    public void setIncludeBDRefProp(boolean include) {
        this.includeBDRefProp = include;
    }

    /** Options of which nodes of referenced entities are shown; this stand-in shows their header fields. */
    public void setIncludeAllMasterProps(boolean include) {
        this.includeAllMasterProps = include;
    }

    public void setIncludeBDPropPK(boolean include) {
        this.includeBDPropPK = include;
    }

    public void setSpecialTreatmentMulBDProp(boolean special) {
        this.specialTreatmentMulBDProp = special;
    }

    public void setTestIncludeFiledNumber(boolean include) {
        this.testIncludeFiledNumber = include;
    }

    public boolean isOnlyBillHead() {
        return onlyBillHead;
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeParentEntity() {
        return includeParentEntity;
    }

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }
}
