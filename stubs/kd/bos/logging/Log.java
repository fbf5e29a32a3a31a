// Stand-in for the platform's logger: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message, Object... args) {
        System.err.println("ERROR " + name + ": " + message + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }
}
