// Stand-in for the platform's custom number filter column of a report list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CustomNumberFilterColumnAp extends ControlAp<Object> {
}
