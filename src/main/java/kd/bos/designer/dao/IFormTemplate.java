/*
 * Supplies blank form and entity metadata for one model type, and converts objects to and from the
 * designer's map form.
 */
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

    /** 对象的map形式（元数据元素带_Type_） */
    Map<String, Object> serializeToMap(Object value);

    /** map形式（_Type_指明类型）还原为对象 */
    Object deserializeFromMap(Map<String, Object> map, Object option);
}
