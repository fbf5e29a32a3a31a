// Stand-in for the platform's language writer: puts the locale values of the given languages back into a metadata's elements.
package kd.bos.metadata.lang;

import java.util.List;
import java.util.Map;

import java.util.HashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;

public class LangWriter {
    private final AbstractMetadata metadata;
    private final List<Map<String, Map<String, Object>>> localeItems;

    public LangWriter(Object binder, AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems) {
        this.metadata = metadata;
        this.localeItems = localeItems;
    }

    /** Each locale item is {id: {property: {lang: text}}}; the texts of these languages are set on the element with that id. */
    @SuppressWarnings("unchecked")
    public void setLoaceValue(List<String> langs) {
        for (Map<String, Map<String, Object>> item : localeItems) {
            for (Map.Entry<String, Map<String, Object>> e : item.entrySet()) {
                AbstractElement element = metadata instanceof FormMetadata ? ((FormMetadata) metadata).getItem(e.getKey()) : null;
                for (Map.Entry<String, Object> prop : element == null ? new HashMap<String, Object>().entrySet() : e.getValue().entrySet()) {
                    Map<String, String> texts = new HashMap<>();
                    ((Map<String, Object>) prop.getValue()).forEach((lang, text) -> {
                        if (langs.contains(lang)) {
                            texts.put(lang, String.valueOf(text));
                        }
                    });
                    element.setProperty(prop.getKey(), LocaleString.fromMap(texts));
                }
            }
        }
    }
}
