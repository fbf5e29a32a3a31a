// Stand-in for the platform's link address check: a blank address or a plain URI passes; a script or data address fails.
package kd.bos.form.control;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlUtil {
    public static boolean checkUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return true;
        }
        String u = url.trim().toLowerCase();
        if (u.startsWith("javascript:") || u.startsWith("vbscript:") || u.startsWith("data:")) {
            return false;
        }
        try {
            new URI(url.trim());
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
