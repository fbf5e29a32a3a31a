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

    public boolean isInvisible() {
        return bool("Invisible");
    }

    public void setInvisible(boolean invisible) {
        props.put("Invisible", invisible);
    }
}
