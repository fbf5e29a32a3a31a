package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Keeps what the designer hands every converter: the context of the edited property (the items of
 * the designed form, as the designer's maps), the edited item's id and the model type of the form.
 */
public abstract class AbstractPropertyConverter implements IPropertyConverter {

    protected Object context;
    protected String itemId;
    protected String modelType;

    @Override
    public void setContext(Object context, String itemId) {
        this.context = context;
        this.itemId = itemId;
    }

    /** The context alone, as an editor hands it on when it converts its own value. */
    public void setContext(Object context) {
        // itemId becomes null.
        setContext(context, null);
    }

    @Override
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** The entries of a list value joined with ";" by the named key; null for no list or an empty one. */
    protected static String join(Object value, String key) {
        return join(value, ";", m -> m.get(key));
    }

    /** The non-blank parts of the map entries of a list value, in list order; null for no list or an empty one. */
    @SuppressWarnings("unchecked")
    protected static String join(Object value, String separator, Function<Map<String, Object>, Object> part) {
        // No list or an empty one gives null; a list whose parts are all blank gives "".
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (Object item : (List<Object>) value) {
            // Non-map entries and blank parts are dropped, so separators never double:
            // [{Name:"a"},{},{Name:"b"}] gives "a;b".
            String text = item instanceof Map ? text(part.apply((Map<String, Object>) item)) : "";
            if (!text.isEmpty()) {
                parts.add(text);
            }
        }
        return String.join(separator, parts);
    }

    /** A text, or a multi-language text (map of language to text) in the current language. */
    @SuppressWarnings("unchecked")
    protected static String text(Object value) {
        if (value instanceof Map) {
            // Language keys map to texts; the text of the current language is shown.
            return LocaleString.fromMap((Map<String, String>) value).toString();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * The name of the designed form's item (field, entry, control) whose Id or Key is given, from
     * the context: the items, or a list whose first entry holds them. An unknown one shows as is.
     */
    @SuppressWarnings("unchecked")
    protected String itemName(Object idOrKey) {
        List<Object> items = context instanceof List ? (List<Object>) context : new ArrayList<>();
        // A list whose first entry is itself a list is taken as wrapping the items.
        if (!items.isEmpty() && items.get(0) instanceof List) {
            items = (List<Object>) items.get(0);
        }
        for (Object item : items) {
            if (item instanceof Map && idOrKey != null) {
                Map<String, Object> map = (Map<String, Object>) item;
                // An item matches on Id or Key; the first match in list order wins.
                if (idOrKey.equals(map.get("Id")) || idOrKey.equals(map.get("Key"))) {
                    return text(map.get("Name"));
                }
            }
        }
        // An unknown id shows as itself; null shows as "".
        return text(idOrKey);
    }

    /** "name(number)" of a form in the metadata store; "" when there is none. */
    protected static String formName(Object formId) {
        AbstractMetadata meta = formId == null ? null : MetadataDao.readMeta(formId.toString(), MetaCategory.Form);
        return meta == null ? "" : meta.getName() + "(" + meta.getKey() + ")";
    }

    /** "name(number)" of a stored record of the entity; "" when there is none. */
    protected static String recordName(String entity, Object id) {
        // Read through the cache; the entity must have name and number properties.
        DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        return row == null ? "" : text(row.get("name")) + "(" + row.getString("number") + ")";
    }
}
