// Stand-in for the platform's query entity: the entity it queries.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.entity.list.JoinEntity;

public class QueryEntity extends MainEntity {
    public String getEntityName() {
        return str("EntityName");
    }

    public void setEntityName(String value) {
        props.put("EntityName", value);
    }

    public List<JoinEntity> getJoinEntitys() {
        return list("JoinEntitys");
    }
}
