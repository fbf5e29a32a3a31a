// Stand-in for the platform's sort panel of a mobile list: the container of its sort columns.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobSortPanelAp extends ContainerAp<Object> {
}
