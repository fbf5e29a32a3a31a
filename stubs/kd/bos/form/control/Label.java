// Stand-in for the platform's label: its text and tips are recorded on the view.
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Label extends Control {
    public void addTips(Tips tips) {
        view.record("addTips", "key", key, "type", tips.getType(), "content", String.valueOf(tips.getContent()));
    }

    public void setText(String text) {
        view.record("setText", "key", key, "text", text);
    }
}
