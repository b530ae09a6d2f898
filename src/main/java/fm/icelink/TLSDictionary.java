/*
 * A string-keyed map; set replaces any value stored under the same key.
 */
package fm.icelink;

import java.util.HashMap;

/**
 * A map with string keys.
 */
class TLSDictionary<T>
{
    private HashMap<String, T> _values = new HashMap<String, T>();

    public boolean containsKey(String key)
    {
        return _values.containsKey(key);
    }

    public void set(String key, T value)
    {
        _values.put(key, value);
    }
}
