// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.HashMap;

public class HashMapExtensions {
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map) {
        return map;
    }

    public static <K, V> void remove(HashMap<K, V> map, K key) {
        map.remove(key);
    }

    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value) {
        value.setValue(map.get(key));
        return map.containsKey(key);
    }
}
