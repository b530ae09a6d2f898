// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class Log {
    private static final boolean _debug = "true".equals(System.getProperty("fm.log.debug"));

    public static boolean getIsDebugEnabled() {
        return _debug;
    }

    /**
     * Always true in this stub, so every warning is printed, unlike the library, where this
     * follows the configured log level.
     */
    public static boolean getIsWarnEnabled() {
        return true;
    }

    private static void write(String level, String message, Exception ex) {
        System.err.println(level + " " + message + (ex == null ? "" : " " + ex));
    }

    public static void debug(String message) {
        if (_debug) {
            write("DEBUG", message, null);
        }
    }

    public static void debugFormat(String format, String[] args) {
        if (_debug) {
            write("DEBUG", StringExtensions.format(format, (Object[]) args), null);
        }
    }

    public static void warn(String message) {
        write("WARN", message, null);
    }

    public static void warn(String message, Exception ex) {
        write("WARN", message, ex);
    }

    public static void warnFormat(String format, String[] args) {
        write("WARN", StringExtensions.format(format, (Object[]) args), null);
    }

    public static void error(String message) {
        write("ERROR", message, null);
    }

    public static void error(String message, Exception ex) {
        write("ERROR", message, ex);
    }

    public static void errorFormat(String format, String[] args) {
        write("ERROR", StringExtensions.format(format, (Object[]) args), null);
    }
}
