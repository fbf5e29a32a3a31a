package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 表单模板：某一模型类型的新表单与新实体元数据
 */
public interface IFormTemplate {

    FormMetadata getFormMetadata();

    EntityMetadata getEntityMetadata();

    /** 设计器元数据（_Type_ 映射）还原为元数据对象 */
    Object deserializeFromMap(Map<String, Object> map, Object option);

    /** 元数据对象转为设计器元数据（_Type_ 映射） */
    Map<String, Object> serializeToMap(Object metadata);
}
