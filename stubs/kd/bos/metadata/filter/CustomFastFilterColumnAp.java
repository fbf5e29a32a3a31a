// Stand-in for the platform's custom fast filter column of a report list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CustomFastFilterColumnAp extends ControlAp<Object> {
}
