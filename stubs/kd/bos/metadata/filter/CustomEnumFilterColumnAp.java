// Stand-in for the platform's custom enumeration filter column of a report list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class CustomEnumFilterColumnAp extends ControlAp<Object> {
}
