// Stand-in for the platform's log factory: warnings and errors go to standard error, debug is off.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public boolean isDebugEnabled() {
                return false;
            }

            public void debug(String message, Object... args) {
            }

            public void info(String message) {
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void warn(Throwable e) {
                System.err.println("WARN " + name + ": " + e);
            }

            public void error(String message, Throwable e) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }
        };
    }
}
