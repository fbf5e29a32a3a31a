// Stand-in for the platform's button: a control whose click listeners a user's click fires.
package kd.bos.form.control;

public class Button extends Control {
}
