// Stand-in for the platform's URL service: the domain context URL from the example's context ("domainContextUrl").
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    /** The mobile domain context URL from the example's context ("mobileDomainContextUrl"). */
    public static String getMobileDomainContextUrl() {
        Object url = RequestContext.get().getSetting("mobileDomainContextUrl");
        return url == null ? "" : url.toString();
    }

    public static String getDomainContextUrl() {
        Object url = RequestContext.get().getSetting("domainContextUrl");
        return url == null ? "" : url.toString();
    }
}
