// Stand-in for the platform's text field editor: the caption and must-input flag sent to the client are recorded.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TextEdit extends FieldEdit {
    public void setCaption(LocaleString caption) {
        view.record("setCaption", "key", key, "caption", String.valueOf(caption));
    }

    public void setMustInput(boolean mustInput) {
        view.record("setMustInput", "key", key, "mustInput", mustInput);
    }
}
