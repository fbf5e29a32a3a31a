// Stand-in for the platform's list view: the listed entity, the selected rows, and refreshing the rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    void refresh();

    /** The primary key of the row the user last clicked or selected. */
    Object getFocusRowPkId();

    void clearSelection();

    /** The root control of the list form. */
    kd.bos.form.control.Control getRootControl();
}
