// Stand-in for the platform's flat field control.
package kd.bos.metadata.form.control;

public class FlatFieldAp extends FieldAp {
}
