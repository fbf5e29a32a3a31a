// Stand-in for the platform's filter panel of a mobile list: the container of its filter columns.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobFilterPanelAp extends ContainerAp<Object> {
}
