// Stand-in for the platform's ISV parameter flag of the current request: set and removed.
package kd.bos.isv;

public class IsvParamCache {
    private static final ThreadLocal<Boolean> FLAG = new ThreadLocal<>();

    public static void setIsvParam(boolean value) {
        FLAG.set(value);
    }

    public static void remove() {
        FLAG.remove();
    }
}
