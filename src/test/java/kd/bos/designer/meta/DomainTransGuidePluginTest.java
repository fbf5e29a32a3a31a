/*
 * Checks that an upload on the translation guide opens the resource translator modally with a map
 * from file name to URL, and that names and URLs of different counts only raise an error.
 */
package kd.bos.designer.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import kd.bos.designer.Forms;
import kd.bos.mvc.form.FormView;

public class DomainTransGuidePluginTest {

    @Test
    public void uploadOpensTranslatorWithFilesByName() {
        FormView view = Forms.open("DomainTransGuidePlugin", null);
        // URLs and names pair up by position, so b.xml maps to /t/b.xml.
        view.upload("imageap", new Object[] { "/t/a.xml", "/t/b.xml" }, new Object[] { "a.xml", "b.xml" });
        Map<String, Object> shown = Forms.last("showForm");
        assertEquals("ide_localerestranslator", shown.get("formId"));
        assertEquals("Modal", shown.get("showType"));
        Map<?, ?> files = (Map<?, ?>) ((Map<?, ?>) shown.get("params")).get("files");
        assertEquals("/t/b.xml", files.get("b.xml"));
        assertEquals(2, files.size());
    }

    @Test
    public void namesNotMatchingUrlsAreAFileError() {
        // One URL with no names is refused with "file error" before any form opens.
        Forms.open("DomainTransGuidePlugin", null).upload("imageap", new Object[] { "/t/a.xml" }, new Object[0]);
        assertEquals("file error", Forms.last("showErrorNotification").get("text"));
        assertNull(Forms.last("showForm"));
    }
}
