// Stand-in for the platform's text field editor: the must-input flag sent to the client is recorded.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void setMustInput(boolean mustInput) {
        view.record("setMustInput", "key", key, "mustInput", mustInput);
    }
}
