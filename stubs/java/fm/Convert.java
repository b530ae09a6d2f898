// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.Base64;

public class Convert {
    public static String toBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
