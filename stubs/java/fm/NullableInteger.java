// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class NullableInteger {
    private final boolean _hasValue;
    private final int _value;

    public NullableInteger(int value) {
        _hasValue = true;
        _value = value;
    }

    public NullableInteger() {
        _hasValue = false;
        _value = 0;
    }

    public boolean getHasValue() {
        return _hasValue;
    }

    public int getValue() {
        return _value;
    }
}
