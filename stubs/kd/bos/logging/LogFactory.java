// Stand-in for the platform's log factory: one log for each class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls);
    }
}
