// Stand-in for the platform's event sent as a grid packs a cell for the client: the column's control, the row,
// and the combo options a plug-in gives that cell.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;
    private List<Object> comboList;

    public PackageDataEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public List<Object> getComboList() {
        return comboList;
    }

    public void setComboList(List<Object> comboList) {
        this.comboList = comboList;
    }
}
