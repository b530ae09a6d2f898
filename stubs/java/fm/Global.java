// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class Global {
    public static Object tryCast(Object o, Class<?> c) {
        return c.isInstance(o) ? o : null;
    }
}
