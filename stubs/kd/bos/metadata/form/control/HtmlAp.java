// Stand-in for the platform's HTML control: its content.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class HtmlAp extends ControlAp<Object> {
    public String getHtmlContent() {
        return str("HtmlContent");
    }
}
