// Stand-in for the platform's culture helper: the default language id.
package kd.bos.dataentity.utils;

public class CultureInfoUtils {
    public static String getDefaultLCId() {
        return "zh_CN";
    }
}
