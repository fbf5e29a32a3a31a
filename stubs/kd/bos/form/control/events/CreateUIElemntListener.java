// Stand-in for the platform's listener a designer control asks to create the elements of a dropped control; nothing here asks it.
package kd.bos.form.control.events;

public interface CreateUIElemntListener {
}
