// Stand-in for the platform's string helper: blank and equality checks over any value.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : separator).append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    /** The non-empty parts of a text between any of the separator characters. */
    public static String[] split(String text, String separators) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        java.util.StringTokenizer st = new java.util.StringTokenizer(text, separators);
        while (st.hasMoreTokens()) {
            parts.add(st.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    public static boolean isNotEmpty(CharSequence value) {
        return value != null && value.length() > 0;
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean startsWithAny(String s, String... prefixes) {
        for (String p : prefixes) {
            if (s != null && s.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** The text after the first separator; "" when it is not there, the text itself for an empty separator. */
    public static String substringAfter(String s, String separator) {
        int at = s == null || separator == null ? -1 : s.indexOf(separator);
        return s == null || s.isEmpty() ? s : at < 0 ? "" : s.substring(at + separator.length());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
