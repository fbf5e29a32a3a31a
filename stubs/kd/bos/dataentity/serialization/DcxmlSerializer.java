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

    public Object deserializeFromString(String text, Object target) {
        return binder.read(text);
    }
}
