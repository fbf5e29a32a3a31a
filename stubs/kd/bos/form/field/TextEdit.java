// Stand-in for the platform's text field editor: the must-input flag sent to the client is recorded.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** The field's button: a user's click on it is a click on the field. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }

    public void setMustInput(boolean mustInput) {
        view.record("setMustInput", "key", key, "mustInput", mustInput);
    }
}
