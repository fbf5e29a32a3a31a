// Stand-in for the platform's code editor: the text sent to the client is recorded and read back.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.record("setText", "key", key, "text", text);
    }
}
