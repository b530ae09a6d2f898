// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public interface DoubleAction<T1, T2> {
    void invoke(T1 p1, T2 p2);
}
