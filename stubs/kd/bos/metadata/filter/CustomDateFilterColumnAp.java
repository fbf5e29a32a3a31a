// Stand-in for the platform's custom date filter column of a report list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CustomDateFilterColumnAp extends ControlAp<Object> {
}
