// Stand-in for the platform's flat panel inside a grid (not a column).
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class GridFlatPanelAp extends ContainerAp<Object> {
}
