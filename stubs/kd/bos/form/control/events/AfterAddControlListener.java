// Stand-in for the platform's listener told when a control was dropped into a designer.
package kd.bos.form.control.events;

public interface AfterAddControlListener {
    void afterAddControl(AfterAddControlEvent event);
}
