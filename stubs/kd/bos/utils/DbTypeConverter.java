// Stand-in for the platform's value converter: a value as the Java type of a column type (java.sql.Types); a value that does not convert stays as it is.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {
    public static Object safeConvert(int dbType, Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return value;
        }
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return Long.valueOf(value.toString().trim());
                case Types.INTEGER:
                    return Integer.valueOf(value.toString().trim());
                case Types.VARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
