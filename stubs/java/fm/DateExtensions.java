// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.Date;

public class DateExtensions {
    public static Date getUtcNow() {
        return new Date();
    }

    public static Date addSeconds(Date date, double seconds) {
        return new Date(date.getTime() + (long) (seconds * 1000));
    }

    /** 100-ns units since 1970-01-01. */
    public static long getTicks(Date date) {
        return date.getTime() * 10000;
    }
}
