// Stand-in for the platform's form features: the switches of what a form's data allows.
package kd.bos.entity;

public class Features {
    private boolean copyable;
    private boolean exportable;
    private boolean bulkEditable;
    private boolean multiFillable;
    private boolean importable;
    private boolean convertToTe;
    private boolean seriesNewTote;
    private boolean allowVoucher;
}
