// Stand-in for the platform's URL helper: a parameter of a URL's query string, and the link address check (a script or data address fails).
package kd.bos.form.control;

import java.net.URI;
import java.net.URISyntaxException;

public class UrlUtil {
    public static String getParam(String url, String name) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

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
