/*
 * Adds print metadata that reuses the template's id and model type, matching the form and entity
 * built by the same instance.
 */
package kd.bos.designer.dao;

import kd.bos.metadata.form.PrintMetadata;

/**
 * 打印模板：新的打印元数据
 */
public class PrintFormTemplate extends FormTemplate {

    public PrintFormTemplate(String modelType) {
        super(modelType);
    }

    public PrintMetadata getPrintMetadata() {
        PrintMetadata printMeta = new PrintMetadata();
        printMeta.setId(id);
        printMeta.setModelType(modelType);
        return printMeta;
    }
}
