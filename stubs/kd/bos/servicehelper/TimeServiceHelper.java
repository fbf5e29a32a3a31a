// Stand-in for the platform's time service: the current time (the context's "now", in ms, when given) and the user's date formats.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;

public class TimeServiceHelper {
    public static Date now() {
        Object now = RequestContext.get().getSetting("now");
        return now == null ? new Date() : new Date(Long.parseLong(now.toString()));
    }

    public static String getDateFormatString() {
        Object f = RequestContext.get().getSetting("dateFormat");
        return f == null ? "yyyy-MM-dd" : f.toString();
    }

    public static String getDateTimeFormatString() {
        return getDateFormatString() + " HH:mm:ss";
    }

    /** Today in the user's date format. */
    public static String formatToday() {
        return new SimpleDateFormat(getDateFormatString()).format(now());
    }
}
