package kd.bos.designer.dao;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * Form metadata from the designer's item maps (the controls of a form, each with its _Type_; the
 * first is the form's root control, whose Id is the form's).
 */
public class FormMetadataUtil {

    private FormMetadataUtil() {
    }

    /**
     * Null items give an empty form with no id; otherwise the first deserialized item is taken as
     * the root.
     */
    public static FormMetadata getFormMetadata(List<Map<String, Object>> items) {
        FormMetadata formMetadata = new FormMetadata();
        if (items == null) {
            return formMetadata;
        }
        formMetadata.setProperty("Items", MetadataSerializer.fromMap(items));
        // An empty item list also leaves the form without an id.
        if (!formMetadata.getItems().isEmpty()) {
            ControlAp<?> root = formMetadata.getItems().get(0);
            formMetadata.setProperty("Id", root.getId());
        }
        return formMetadata;
    }
}
