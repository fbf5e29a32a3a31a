// Stand-in for the platform's root control of a mobile bill form.
package kd.bos.metadata.form;

public class MobileBillFormAp extends MobileFormAp {
}
