// Stand-in for the platform's event after entry rows moved: the entry and the rows moved.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import java.util.EventObject;

public class AfterMoveEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(Object entryProp, int[] rowIndexs) {
        super(entryProp);
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return (IDataEntityProperty) getSource();
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
