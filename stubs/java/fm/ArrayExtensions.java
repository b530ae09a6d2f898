// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class ArrayExtensions {
    public static int getLength(Object[] a) {
        return a.length;
    }

    public static int getLength(byte[] a) {
        return a.length;
    }
}
