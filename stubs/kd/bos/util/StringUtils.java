// Stand-in for the platform's string helper: blank and equality checks, and splitting on one character.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The parts of a text between the separator, trimmed when asked; empty parts are dropped. */
    public static String[] split(String text, boolean trim, char separator) {
        List<String> parts = new ArrayList<>();
        if (text != null) {
            for (String p : text.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
                String part = trim ? p.trim() : p;
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts.toArray(new String[0]);
    }
}
