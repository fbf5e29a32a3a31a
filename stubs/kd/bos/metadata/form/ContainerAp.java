// Stand-in for the platform's container control: the child controls it holds (Items).
package kd.bos.metadata.form;

import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {
    public List<ControlAp<?>> getItems() {
        return list("Items");
    }
}
