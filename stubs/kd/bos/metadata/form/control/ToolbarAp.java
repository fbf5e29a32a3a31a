// Stand-in for the platform's toolbar of a form layout: the buttons it holds.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp<Object> {
}
