// Stand-in for the platform's query entity: the entity it queries and the fields it selects.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntity extends MainEntity {
    public List<QuerySelectField> getSelectFields() {
        return list("SelectFields");
    }

    public String getEntityName() {
        return str("EntityName");
    }

    public void setEntityName(String value) {
        props.put("EntityName", value);
    }
}
