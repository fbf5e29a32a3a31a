// Stand-in for the platform's object helpers: null-safe equality and emptiness.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectUtils {
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value.getClass().isArray() && java.lang.reflect.Array.getLength(value) == 0;
    }
}
