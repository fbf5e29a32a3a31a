// Stand-in for the platform's metadata text serializer: its binder turns a deployed text into objects.
package kd.bos.dataentity.serialization;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean colloctionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean colloctionIgnorePKValue) {
        this.colloctionIgnorePKValue = colloctionIgnorePKValue;
    }

    public DcBinder getBinder() {
        return binder;
    }

    /** Only locale values are read (ignored here: the text holds the whole object). */
    public void setOnlyLocaleVale(boolean onlyLocaleValue) {
    }

    public void setResetLoacaleValueBy2052(boolean reset) {
    }

    public Object deserializeFromString(String text, Object target) {
        return binder.read(text);
    }
}
