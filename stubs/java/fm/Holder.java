// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class Holder<T> {
    private T _value;

    public Holder(T value) {
        _value = value;
    }

    public T getValue() {
        return _value;
    }

    public void setValue(T value) {
        _value = value;
    }
}
