// Stand-in for the platform's temporary file store: files kept in a region of the in-memory store, by URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import kd.bos.form.control.UrlUtil;
import kd.bos.orm.MemoryStore;

public class TempFileCache {
    private final Map<String, Object> files = MemoryStore.get().cache("tempfile");

    /** Keeps the file and gives the URL that reads it back. */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = "tempfile-" + MemoryStore.get().newId();
        files.put(id, data);
        return "tempfile/download.do?id=" + id + "&name=" + name;
    }

    /** The file behind a URL, or null when there is none. */
    public InputStream getInputStream(String url) {
        Object data = files.get(UrlUtil.getParam(url, "id"));
        return data == null ? null : new ByteArrayInputStream((byte[]) data);
    }
}
