// Stand-in for the platform's list card view layout control.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListCardViewAp extends ContainerAp<Object> {
}
