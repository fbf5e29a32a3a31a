// Stand-in for the platform's developer (ISV) service: the current developer from the context's "isv" (none by default).
package kd.bos.isv;

import kd.bos.context.RequestContext;

public class ISVService {
    public static ISVInfo getISVInfo() {
        Object isv = RequestContext.get().getSetting("isv");
        return new ISVInfo(isv == null ? null : isv.toString());
    }

    /** The ISV sign of a form number: the current ISV when the number carries its prefix, else blank. */
    public static String getIsvSign(String number) {
        String isv = getISVInfo().getId();
        return isv != null && number != null && number.toLowerCase().startsWith(isv.toLowerCase() + "_") ? isv : "";
    }
}
