// Stand-in for the platform's temporary file store: files kept in a region of the in-memory store, by URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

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

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        return saveAsUrl(name, IOUtils.toByteArray(in), timeoutSeconds);
    }

    public boolean exists(String url) {
        return files.containsKey(UrlUtil.getParam(url, "id"));
    }

    /** Zips the files behind the URLs (each under its name) into a new file and gives its URL. */
    public String compress(String name, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String url : urls) {
                zip.putNextEntry(new ZipEntry(UrlUtil.getParam(url, "name")));
                zip.write(bytes(files.get(UrlUtil.getParam(url, "id"))));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return saveAsUrl(name, out.toByteArray(), timeoutSeconds);
    }

    /** The file behind a URL, or null when there is none. */
    public InputStream getInputStream(String url) {
        Object data = files.get(UrlUtil.getParam(url, "id"));
        return data == null ? null : new ByteArrayInputStream(bytes(data));
    }

    /** A kept file's content: bytes, or a text (as a script fills the store) in UTF-8. */
    private static byte[] bytes(Object data) {
        return data instanceof String ? ((String) data).getBytes(java.nio.charset.StandardCharsets.UTF_8) : (byte[]) data;
    }
}
