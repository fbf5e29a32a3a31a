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
