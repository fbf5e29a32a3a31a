// Stand-in for the platform's root control of a mobile form.
package kd.bos.metadata.form;

public class MobileFormAp extends FormAp {
}
