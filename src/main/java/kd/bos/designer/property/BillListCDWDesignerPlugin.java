package kd.bos.designer.property;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The list sub-designer of the form designer. Only what its dialog parameters (BillListCDWDesignerUtil)
 * read is here so far; the designer page completes it.
 */
public class BillListCDWDesignerPlugin extends AbstractFormPlugin {

    /** Page cache key of the entity items of the form whose list is designed, kept when the list designer opens. */
    private static final String CONTEXT = "context";

    /** The entity items (entities and fields in the designer's map form) of the form whose list is designed. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Map<String, Object>> getContext() {
        String context = this.getPageCache().get(CONTEXT);
        return context == null ? null : (List) SerializationUtils.fromJsonStringToList(context, Map.class);
    }
}
