/*
 * Drives the resource translator over XML sources kept in the in-memory temp file cache.
 * translator seeds two sources and opens the form with a name-to-URL map; trans and transall move
 * element and attribute texts into numbered properties and leave placeholders, restore puts the
 * texts back, and each result comes as a zip read back by downloaded.
 */
package kd.bos.designer.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.designer.Forms;
import kd.bos.designer.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The resource translator: the texts of uploaded XML files go out to properties files and come back in. */
public class DomainXmlTranPluginTest {
    private static final String TWO_FILES = "{'a.xml':'tempfile/download.do?id=fa&name=a.xml','d.xml':'tempfile/download.do?id=fd&name=d.xml'}";

    /** The files in the last downloaded zip, by name. */
    private static Map<String, String> downloaded() throws Exception {
        // LinkedHashMap keeps the zip entry order, which one test compares as text.
        Map<String, String> files = new LinkedHashMap<>();
        String url = (String) Forms.last("download").get("url");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Reading the zip stream to its end yields only the bytes of the current entry.
                files.put(e.getName(), new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    /**
     * Stores the two XML sources under the ids fa and fd that the URLs in TWO_FILES name.
     */
    private static FormView translator(String files) {
        Session.start("{}", "{}");
        Map<String, Object> temp = MemoryStore.get().cache("tempfile");
        temp.put("fa", "<form name=\"单据\"><title>保存</title><key>save</key></form>");
        temp.put("fd", "<menu><item>新增</item></menu>");
        return Session.open("ide_localerestranslator", "{'files':" + files + "}");
    }

    @Test
    public void bothFilesAreTranslatedAndATranslatedOneIsRestored() throws Exception {
        FormView view = translator(TWO_FILES);
        view.invokeOperation("transall");
        Map<String, String> out = downloaded();
        // Texts are numbered per file in document order: the name attribute is a_1 and the title
        // a_2, while the key text is not taken; the other file gets d_1.
        assertEquals("a_1=单据\na_2=保存\n", out.get("a_zh_CN.properties"));
        assertEquals("d_1=新增\n", out.get("d_zh_CN.properties"));
        assertTrue(out.get("a.xml").contains("<form name=\"${a_1}\"><title>${a_2}</title>"));

        // The translated a.xml becomes a new temp file and row 0 points at it, so restore swaps
        // its placeholders back for the texts.
        MemoryStore.get().cache("tempfile").put("ft", out.get("a.xml"));
        view.getModel().setValue("url", "tempfile/download.do?id=ft&name=a.xml", 0);
        view.rowClick("entryentity", 0, false);
        view.invokeOperation("restore");
        String restored = downloaded().get("a.xml");
        assertTrue(restored, restored.contains("<form name=\"单据\">") && restored.contains("<title>保存</title>"));
    }

    @Test
    public void translateWithNoRowClickedTakesTheFirstFile() throws Exception {
        FormView view = translator(TWO_FILES);
        view.invokeOperation("trans");
        // With no row clicked the first row, a.xml, is used, and the zip holds the XML before its
        // properties.
        assertEquals("a.xml", view.getModel().getValue("filename", 0));
        assertEquals("[a.xml, a_zh_CN.properties]", downloaded().keySet().toString());
    }

    @Test
    public void aTimedOutFileStopsTheTranslation() {
        FormView view = translator("{'a.xml':'tempfile/download.do?id=gone&name=a.xml'}");
        view.invokeOperation("transall");
        // An id missing from the cache stops the run with a timeout error naming the URL, and
        // nothing is downloaded.
        assertEquals("file is timeout, url is tempfile/download.do?id=gone&name=a.xml", Forms.last("showErrorNotification").get("text"));
        assertEquals(null, Forms.last("download"));
        // Opening with no files parameter shows "file error".
        Session.open("ide_localerestranslator", null);
        assertEquals("file error", Forms.last("showErrorNotification").get("text"));
    }
}
