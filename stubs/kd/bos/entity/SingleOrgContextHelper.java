// Stand-in for the platform's single-organisation mode: with the context's "singleOrg" on, main organisation fields are hidden.
package kd.bos.entity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class SingleOrgContextHelper {
    public static boolean isFieldNeedHide(IDataEntityProperty prop) {
        return Boolean.TRUE.equals(RequestContext.get().getSetting("singleOrg")) && prop instanceof MainOrgProp;
    }
}
