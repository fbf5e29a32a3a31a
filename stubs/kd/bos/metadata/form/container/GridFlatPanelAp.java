// Stand-in for the platform's flat panel of a grid.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class GridFlatPanelAp extends ContainerAp<Object> {
}
