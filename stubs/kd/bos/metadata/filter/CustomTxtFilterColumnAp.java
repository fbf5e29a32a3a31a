// Stand-in for the platform's custom text filter column of a report list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CustomTxtFilterColumnAp extends ControlAp<Object> {
}
