package kd.bos.designer.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 表单模板：某一模型类型的新表单与新实体元数据
 */
public interface IFormTemplate {

    FormMetadata getFormMetadata();

    EntityMetadata getEntityMetadata();
}
