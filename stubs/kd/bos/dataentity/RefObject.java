// Stand-in for the platform's out-parameter holder: a value a method may set.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
