// Stand-in for the platform's gray release groups: whether this node is a gray one, from the context ("grayGroup").
package kd.bos.entity.gray;

import kd.bos.context.RequestContext;

public class AppGroupUtils {
    public static boolean isGrayGroup() {
        return Boolean.TRUE.equals(RequestContext.get().getSetting("grayGroup"));
    }
}
