// Stand-in for the platform's export and import of custom metadata records as files: the stored rows
// of the metadata class's entity, one JSON file "<entity>_<id>.<extension>" each, bundled into one
// file of the temporary file store; import stores the rows back.
package kd.bos.metadata.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.orm.MemoryStore;

public class CustomMetaDeploy {
    private final String entity;
    private final String extension;

    public CustomMetaDeploy(IDataEntityType designMetaType, IDataEntityType designMetaLangType, String extension) {
        this.entity = ((DataEntityType) designMetaType).getJavaClass().getAnnotation(DataEntityTypeAttribute.class).name();
        this.extension = extension;
    }

    public String exportUrlFile(String[] ids, Map<String, Object> result) {
        Map<String, Object> files = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (String id : ids) {
            DynamicObject row = MemoryStore.get().find(entity, id);
            if (row == null) {
                errors.add("no record " + id);
            } else {
                files.put(entity + "_" + id + "." + extension, MemoryStore.toMap(row));
            }
        }
        if (!errors.isEmpty()) {
            result.put("error", true);
            result.put("err_msgs", errors);
        }
        if (files.isEmpty()) {
            return null;
        }
        byte[] data = JSON.toJSONString(files).getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(entity + ".zip", data, 7200);
    }

    @SuppressWarnings("unchecked")
    public void importUrlFile(String url, Map<String, Object> result) {
        List<String> done = (List<String>) result.computeIfAbsent("success_files", k -> new ArrayList<String>());
        List<String> errors = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            if (in == null) {
                errors.add("no file " + url);
            } else {
                JSONObject files = JSON.parseObject(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8), Feature.OrderedField);
                for (String name : files.keySet()) {
                    if (name.endsWith("." + extension)) {
                        List<Map<String, Object>> rows = new ArrayList<>();
                        rows.add(files.getJSONObject(name));
                        MemoryStore.get().load(entity, rows);
                        done.add(name);
                    } else {
                        errors.add("not a ." + extension + " file: " + name);
                    }
                }
            }
        } catch (IOException e) {
            errors.add(e.getMessage());
        }
        if (!errors.isEmpty()) {
            result.put("error", true);
            ((List<String>) result.computeIfAbsent("err_msgs", k -> new ArrayList<String>())).addAll(errors);
        }
    }
}
