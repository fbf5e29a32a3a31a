// Stand-in for the platform's short-cut key listener of a designer control.
package kd.bos.form.control.events;

public interface ShortCutKeyListener {
    void keyDown(KeyPressArgs keys);
}
