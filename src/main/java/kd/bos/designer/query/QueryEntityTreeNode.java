package kd.bos.designer.query;

import java.util.List;

/**
 * An entity of a query data source in the join tree: its alias and number, the entity it is joined
 * to and the entities joined to it.
 */
public class QueryEntityTreeNode {

    /**
     * The node id of this entity in the field tree, and the prefix of its field paths.
     */
    private String entityAlias;
    private String entityNumber;
    private QueryEntityTreeNode parent;
    /**
     * May be null. Only children with both alias and number are shown in the field tree.
     */
    private List<QueryEntityTreeNode> childList;

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public QueryEntityTreeNode getParent() {
        return parent;
    }

    public void setParent(QueryEntityTreeNode parent) {
        this.parent = parent;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }

    public void setChildList(List<QueryEntityTreeNode> childList) {
        this.childList = childList;
    }
}
