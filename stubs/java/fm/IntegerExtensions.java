// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class IntegerExtensions {
    public static String toString(int value) {
        return Integer.toString(value);
    }
}
