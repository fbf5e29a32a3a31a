// Stand-in for the platform's form status: new, edit or view only.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
