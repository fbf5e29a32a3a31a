// Stand-in for the platform's text area editor: the tips it shows (recorded).
package kd.bos.form.field;

import kd.bos.entity.Tips;

public class TextAreaEdit extends FieldEdit {
    public void addTips(Tips tips) {
        view.record("addTips", "key", key, "content", tips.getContent().getLocaleValue(), "trigger", tips.getTriggerType());
    }
}
