// Stand-in for the platform's fast search view of a list: the container of its search columns.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FastSearchGridViewAp extends ContainerAp<Object> {
}
