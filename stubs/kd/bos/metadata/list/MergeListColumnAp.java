// Stand-in for the platform's merged list column: the columns it holds.
package kd.bos.metadata.list;

public class MergeListColumnAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
