// Stand-in for the platform's log: hands on to java.util.logging, which writes to standard error; debug is off.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Class<?> cls) {
        this.logger = Logger.getLogger(cls.getName());
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public void debug(String message, Object... args) {
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void info(String message, Object... args) {
        info(message);
    }

    /**
     * The throwable is dropped in this stub, whereas a platform log's warn with an exception
     * records that exception too.
     */
    public void warn(String message, Throwable e) {
        warn(message);
    }

    public void warn(Throwable e) {
        logger.log(Level.WARNING, e.toString(), e);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.toString(), e);
    }

    public void error(String message, Object... args) {
        logger.log(Level.SEVERE, args.length == 0 ? message : message + " " + Arrays.toString(args));
    }

    public void info(String message, Throwable e) {
        logger.log(Level.INFO, message, e);
    }
}
