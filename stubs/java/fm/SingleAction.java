// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public interface SingleAction<T> {
    void invoke(T p);
}
