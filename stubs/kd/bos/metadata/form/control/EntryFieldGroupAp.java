// Stand-in for the platform's group of columns of an entry grid: its columns are its items.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryFieldGroupAp extends ContainerAp<Object> {
}
