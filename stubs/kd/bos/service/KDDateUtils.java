// Stand-in for the platform's date helper: the system's internal time zone.
package kd.bos.service;

public class KDDateUtils {
    public static InteTimeZone getInteSysTimeZone() {
        return InteTimeZone.getSysTimeZone();
    }
}
