// Stand-in for the platform's form content converter: "formmeta" becomes the form, "entitymeta" its bound entity.
package kd.bos.metadata.dao.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataConverter implements IMetadataConverter {
    @Override
    @SuppressWarnings("unchecked")
    public AbstractMetadata convertTo(Map<String, Object> content) {
        FormMetadata form = (FormMetadata) MetadataSerializer.fromMap(content.get("formmeta"));
        if (content.get("entitymeta") != null) {
            form.bindEntityMetadata((EntityMetadata) MetadataSerializer.fromMap(content.get("entitymeta")));
        }
        Map<String, List<Map<String, Map<String, Map<String, String>>>>> localeItems = (Map<String, List<Map<String, Map<String, Map<String, String>>>>>) content.get("localeItems");
        if (localeItems != null) {
            String lang = String.valueOf(content.getOrDefault("language", RequestContext.get().getLang().toString()));
            applyLocaleItems(form, form.getItems(), localeItems.get("form"), lang);
            if (form.getEntityMetadata() != null) {
                applyLocaleItems(form.getEntityMetadata(), form.getEntityMetadata().getItems(), localeItems.get("entity"), lang);
            }
        }
        return form;
    }

    /**
     * Each locale item {id: {property: {lang: text}}} gives the texts of all languages to that property of the
     * metadata or its item with that id; the content's own text stays for the content's language.
     */
    @SuppressWarnings("unchecked")
    private static void applyLocaleItems(AbstractMetadata meta, List<? extends AbstractElement> items,
            List<Map<String, Map<String, Map<String, String>>>> localeItems, String lang) {
        List<AbstractElement> elements = new ArrayList<>(items);
        elements.add(meta);
        for (Map<String, Map<String, Map<String, String>>> localeItem : localeItems == null ? Collections.<Map<String, Map<String, Map<String, String>>>>emptyList() : localeItems) {
            for (AbstractElement element : elements) {
                for (Map.Entry<String, Map<String, String>> prop : localeItem.getOrDefault(element.getId(), Collections.emptyMap()).entrySet()) {
                    Object text = element.getProperty(prop.getKey());
                    if (text != null) {
                        LocaleString texts = LocaleString.fromMap(prop.getValue());
                        if (text instanceof Map) {
                            texts.putAll((Map<String, String>) text);
                        } else {
                            texts.put(lang, text.toString());
                        }
                        element.setProperty(prop.getKey(), texts);
                    }
                }
            }
        }
    }
}
