// Stand-in for the platform's resource translation helper: building takes the Chinese texts out of a resource XML
// (each becomes ${<file>_<n>}) into a properties file, both saved to the temporary file store and the texts kept by
// file and language; replacing puts the kept texts of a language back into a document.
package kd.bos.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.orm.MemoryStore;

public class LocaleBuildUtils {
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)}");

    public static SAXReader getSaxReader() {
        return SAXReader.createDefault();
    }

    public static List<String> buildXmlAndProperties(String fileName, InputStream in) {
        String base = fileName.split("\\.")[0];
        try {
            Document doc = getSaxReader().read(in);
            Map<String, String> texts = new LinkedHashMap<>();
            replace(doc.getRootElement(), v -> {
                if (!CHINESE.matcher(v).find()) {
                    return v;
                }
                String key = base + "_" + (texts.size() + 1);
                texts.put(key, v);
                return "${" + key + "}";
            });
            MemoryStore.get().cache("localeres").put(base + "_zh_CN", texts);
            StringBuilder props = new StringBuilder();
            texts.forEach((k, v) -> props.append(k).append('=').append(v).append('\n'));
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            XMLWriter writer = new XMLWriter(xml);
            writer.write(doc);
            writer.close();
            TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
            List<String> urls = new ArrayList<>();
            urls.add(files.saveAsUrl(base + ".xml", xml.toByteArray(), 600));
            urls.add(files.saveAsUrl(base + "_zh_CN.properties", props.toString().getBytes(StandardCharsets.UTF_8), 600));
            return urls;
        } catch (DocumentException | IOException e) {
            throw new IllegalArgumentException("not a resource xml: " + fileName, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static void replaceLocaleVars(String fileName, Document doc, String lang) {
        Map<String, String> texts = (Map<String, String>) MemoryStore.get().cache("localeres").get(fileName.split("\\.")[0] + "_" + lang);
        if (texts == null) {
            throw new IllegalArgumentException("no " + lang + " texts of " + fileName);
        }
        replace(doc.getRootElement(), v -> {
            Matcher m = VAR.matcher(v);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(texts.getOrDefault(m.group(1), m.group())));
            }
            return m.appendTail(sb).toString();
        });
    }

    private static void replace(Element e, UnaryOperator<String> f) {
        for (Attribute a : e.attributes()) {
            a.setValue(f.apply(a.getValue()));
        }
        if (e.elements().isEmpty() && !e.getText().trim().isEmpty()) {
            e.setText(f.apply(e.getText()));
        }
        for (Element child : e.elements()) {
            replace(child, f);
        }
    }
}
