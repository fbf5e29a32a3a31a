// Stand-in for the platform's domain model types: the version of the model type definitions, from the context ("modelVersion").
package kd.bos.metadata.domainmodel;

import kd.bos.context.RequestContext;

public class DomainModelType {
    public static String getVersion() {
        Object v = RequestContext.get().getSetting("modelVersion");
        return v == null ? "" : v.toString();
    }
}
