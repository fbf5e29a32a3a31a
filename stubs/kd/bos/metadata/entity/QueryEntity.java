// Stand-in for the platform's query entity: the entity it queries, the joined entities and their
// relations, the where conditions, the selected and sort fields and the query plug-ins.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QueryPlugInField;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySortField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;

public class QueryEntity extends MainEntity {
    public String getEntityName() {
        return str("EntityName");
    }

    public void setEntityName(String value) {
        props.put("EntityName", value);
    }

    public String getEntityAlias() {
        return str("EntityAlias");
    }

    public void setEntityAlias(String value) {
        props.put("EntityAlias", value);
    }

    public String getEditEntityAliasName() {
        return str("EditEntityAliasName");
    }

    public void setEditEntityAliasName(String value) {
        props.put("EditEntityAliasName", value);
    }

    public void setIncludeFieldNames(String value) {
        props.put("IncludeFieldNames", value);
    }

    public List<JoinEntity> getJoinEntitys() {
        return list("JoinEntitys");
    }

    public List<QuerySourceJoinRelation> getJoinRelations() {
        return list("JoinRelations");
    }

    public void addQuerySourceJoinRelation(QuerySourceJoinRelation relation) {
        getJoinRelations().add(relation);
    }

    public List<QSConditionRow> getWhereConditions() {
        return list("WhereConditions");
    }

    public void addWhereCondition(QSConditionRow row) {
        getWhereConditions().add(row);
    }

    public List<QuerySelectField> getSelectFields() {
        return list("SelectFields");
    }

    public void setSelectFields(List<QuerySelectField> value) {
        props.put("SelectFields", value);
    }

    public List<QuerySortField> getQuerySortFields() {
        return list("QuerySortFields");
    }

    public void setQuerySortFields(List<QuerySortField> value) {
        props.put("QuerySortFields", value);
    }

    public List<QueryPlugInField> getQueryPlugInFields() {
        return list("QueryPlugInFields");
    }

    public void setQueryPlugInFields(List<QueryPlugInField> value) {
        props.put("QueryPlugInFields", value);
    }
}
