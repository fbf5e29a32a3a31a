// Stand-in for the platform's event before a typed value reaches the model: the field key, cancellable.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private boolean cancel;
    private Object value;
    private int rowIndex;

    /** The value typed into the field of an entry row. */
    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
        this(source, key);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public BeforeFieldPostBackEvent(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
