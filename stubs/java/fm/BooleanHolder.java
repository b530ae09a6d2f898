// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class BooleanHolder {
    private boolean _value;

    public BooleanHolder(boolean value) {
        _value = value;
    }

    public boolean getValue() {
        return _value;
    }

    public void setValue(boolean value) {
        _value = value;
    }
}
