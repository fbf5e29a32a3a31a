// Stand-in for the platform's control of a form layout: key, name and display flags by designer name.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {
    public boolean isHidden() {
        return bool("Hidden");
    }

    public void setHidden(boolean hidden) {
        props.put("Hidden", hidden);
    }

    /** The states in which the control shows, comma separated (e.g. "new,edit,init"). */
    public String getVisible() {
        return str("Visible");
    }

    public boolean isInvisible() {
        return bool("Invisible");
    }

    public void setInvisible(boolean invisible) {
        props.put("Invisible", invisible);
    }
}
