// Stand-in for the platform's operation column of an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class OperationColumnAp extends ControlAp<Object> {
}
