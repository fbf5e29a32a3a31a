// Stand-in for the platform's hyperlink control: its address.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HyperlinkAp extends ControlAp<Object> {
    public String getLinkUrl() {
        return str("LinkUrl");
    }
}
