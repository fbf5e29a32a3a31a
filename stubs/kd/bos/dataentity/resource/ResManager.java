// Stand-in for the platform's resource strings: no translations are loaded, so the default text is given back.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
