// Stand-in for the platform's label: its text is recorded on the view.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        view.record("setText", "key", key, "text", text);
    }
}
