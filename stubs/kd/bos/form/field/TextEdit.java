// Stand-in for the platform's text field editor: the caption and must-input flag sent to the client are recorded.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    /** A user's click on the field's button fires the click listeners. */
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }

    public void setCaption(LocaleString caption) {
        view.record("setCaption", "key", key, "caption", String.valueOf(caption));
    }

    public void setMustInput(boolean mustInput) {
        view.record("setMustInput", "key", key, "mustInput", mustInput);
    }
}
