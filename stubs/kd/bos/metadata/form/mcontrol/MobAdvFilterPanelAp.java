// Stand-in for the platform's advanced filter panel of a mobile list: the container of its filter columns.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ContainerAp;

public class MobAdvFilterPanelAp extends ContainerAp<Object> {
}
