// Stand-in for the platform's log: hands on to java.util.logging, which writes to standard error.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Class<?> cls) {
        this.logger = Logger.getLogger(cls.getName());
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }

    public void error(String message, Object... args) {
        logger.log(Level.SEVERE, args.length == 0 ? message : message + " " + Arrays.toString(args));
    }
}
