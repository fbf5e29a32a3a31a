// Stand-in for the platform's log.
package kd.bos.logging;

public interface Log {
    boolean isDebugEnabled();

    void debug(String message, Object... args);

    void info(String message);

    void warn(String message);

    void warn(Throwable e);

    void error(String message, Throwable e);

    void error(Throwable e);
}
