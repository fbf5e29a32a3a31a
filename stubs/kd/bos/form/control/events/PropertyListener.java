// Stand-in for the platform's property listener of a designer control: property button clicks, alias requests and property changes.
package kd.bos.form.control.events;

public interface PropertyListener {
    void click(PropertyEvent e);

    default void getPropertyAlias(PropertyEvent e) {
    }

    default void afterSetProperty(PropertyEvent e) {
    }
}
