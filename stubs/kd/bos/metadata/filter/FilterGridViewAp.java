// Stand-in for the platform's common filter grid of a list: the container of its filter columns.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterGridViewAp extends ContainerAp<Object> {
}
