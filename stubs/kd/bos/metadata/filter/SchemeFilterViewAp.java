// Stand-in for the platform's scheme filter view: the container of a list's scheme filter columns.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class SchemeFilterViewAp extends ContainerAp<Object> {
}
