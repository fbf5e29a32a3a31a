package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

/**
 * What a field tree of a query data source is built from: the main entity type, the join tree of the
 * entities related to it (the first node is the main entity), and whether primary keys are listed.
 */
public class QueryEntityTreeBuildParameter {

    private final MainEntityType mainType;
    private final List<QueryEntityTreeNode> relationTree;
    /**
     * False until set, so primary keys are left out by default.
     */
    private boolean includePKField;

    public QueryEntityTreeBuildParameter(MainEntityType mainType) {
        // No join tree, so the tree's root id is the main entity's number.
        this(mainType, new ArrayList<>());
    }

    public QueryEntityTreeBuildParameter(MainEntityType mainType, List<QueryEntityTreeNode> relationTree) {
        this.mainType = mainType;
        // null becomes an empty list, so getRelationTree never returns null. A given list is kept
        // as is, and later changes to it show here.
        this.relationTree = relationTree == null ? new ArrayList<>() : relationTree;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public List<QueryEntityTreeNode> getRelationTree() {
        return relationTree;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
