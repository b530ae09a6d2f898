// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.HashMap;

public class Dynamic {
    private HashMap<String, Object> _dynamicProperties = new HashMap<String, Object>();

    public HashMap<String, Object> getDynamicProperties() {
        return _dynamicProperties;
    }

    public void setDynamicProperties(HashMap<String, Object> value) {
        _dynamicProperties = value;
    }

    public Object getDynamicValue(String key) {
        return _dynamicProperties == null ? null : _dynamicProperties.get(key);
    }

    public void setDynamicValue(String key, Object value) {
        if (_dynamicProperties == null) {
            _dynamicProperties = new HashMap<String, Object>();
        }
        _dynamicProperties.put(key, value);
    }
}
