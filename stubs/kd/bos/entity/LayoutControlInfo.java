// Stand-in for the platform's layout switches: bill type layouts are on when the context's "billTypeLayout" is true.
package kd.bos.entity;

import kd.bos.context.RequestContext;

public class LayoutControlInfo {
    public static boolean isBillTypeLayout() {
        return Boolean.parseBoolean(String.valueOf(RequestContext.get().getSetting("billTypeLayout")));
    }
}
