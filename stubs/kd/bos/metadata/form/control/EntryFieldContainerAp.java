// Stand-in for the platform's column of an entry grid that holds other controls.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryFieldContainerAp extends ContainerAp<Object> {
}
