/*
 * Only PrintModel gets a PrintFormTemplate; every other model type, including null, gets a
 * FormTemplate.
 */
package kd.bos.designer.dao;

/**
 * 按模型类型创建表单模板
 */
public class FormTemplateFactory {

    public static IFormTemplate createTemplate(String modelType) {
        if ("PrintModel".equals(modelType)) {
            return new PrintFormTemplate(modelType);
        }
        return new FormTemplate(modelType);
    }
}
