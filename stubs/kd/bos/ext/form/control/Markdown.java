// Stand-in for the platform's Markdown editor: the text sent to the client is recorded and read back.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    private String text;

    public String getText() {
        return text;
    }

    /** The text a user typed into the editor. */
    public void input(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
        view.record("setText", "key", key, "text", text);
    }
}
