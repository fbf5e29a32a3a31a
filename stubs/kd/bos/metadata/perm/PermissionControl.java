// Stand-in for the platform's permission control of an entity: function and data permission flags.
package kd.bos.metadata.perm;

import kd.bos.metadata.AbstractElement;

public class PermissionControl extends AbstractElement {
    public boolean isControlFunction() {
        return bool("ControlFunction");
    }

    public void setControlFunction(Boolean value) {
        props.put("ControlFunction", value);
    }

    public boolean isForbidDataPerm() {
        return bool("ForbidDataPerm");
    }

    public void setForbidDataPerm(boolean value) {
        props.put("ForbidDataPerm", value);
    }

    public boolean isAnonymousUserControl() {
        return bool("AnonymousUserControl");
    }

    public void setAnonymousUserControl(boolean value) {
        props.put("AnonymousUserControl", value);
    }
}
