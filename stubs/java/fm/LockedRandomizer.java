// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.security.SecureRandom;

public class LockedRandomizer {
    private static final SecureRandom _random = new SecureRandom();

    public static int next(int max) {
        return _random.nextInt(max);
    }

    /** min included, max excluded. */
    public static int next(int min, int max) {
        return min + _random.nextInt(max - min);
    }

    public static void nextBytes(byte[] buffer) {
        _random.nextBytes(buffer);
    }
}
