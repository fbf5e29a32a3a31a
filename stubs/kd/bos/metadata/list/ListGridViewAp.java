// Stand-in for the platform's grid view of a list: its columns.
package kd.bos.metadata.list;

public class ListGridViewAp extends kd.bos.metadata.form.ContainerAp<Object> {
}
