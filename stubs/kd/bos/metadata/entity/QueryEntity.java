// Stand-in for the platform's query entity: the entity it queries.
package kd.bos.metadata.entity;

public class QueryEntity extends MainEntity {
    public String getEntityName() {
        return str("EntityName");
    }

    public void setEntityName(String value) {
        props.put("EntityName", value);
    }
}
