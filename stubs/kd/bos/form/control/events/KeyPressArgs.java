// Stand-in for the platform's key press of a short-cut key: the key code and whether Ctrl was held.
package kd.bos.form.control.events;

import java.util.EventObject;

public class KeyPressArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final boolean ctrlKey;
    private final int keyCode;

    public KeyPressArgs(Object source, boolean ctrlKey, int keyCode) {
        super(source);
        this.ctrlKey = ctrlKey;
        this.keyCode = keyCode;
    }

    public boolean isCtrlKey() {
        return ctrlKey;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
