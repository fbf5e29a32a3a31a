// Stand-in for the platform's list column group: the columns it holds.
package kd.bos.metadata.list;

public class ListColumnGroupAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
