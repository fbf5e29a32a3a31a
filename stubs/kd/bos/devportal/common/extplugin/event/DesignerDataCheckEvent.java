// Stand-in for the platform's save-check event: the new and old form metadata and the model type.
package kd.bos.devportal.common.extplugin.event;

import kd.bos.metadata.form.FormMetadata;

public class DesignerDataCheckEvent {
    private final FormMetadata metadata;
    private final FormMetadata oldMetadata;
    private final String modelType;

    public DesignerDataCheckEvent(FormMetadata metadata, FormMetadata oldMetadata, String modelType) {
        this.metadata = metadata;
        this.oldMetadata = oldMetadata;
        this.modelType = modelType;
    }

    public FormMetadata getMetadata() {
        return metadata;
    }

    public FormMetadata getOldMetadata() {
        return oldMetadata;
    }

    public String getModelType() {
        return modelType;
    }
}
