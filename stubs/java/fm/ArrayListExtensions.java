// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.ArrayList;
import java.util.Collections;

public class ArrayListExtensions {
    public static <T> void addRange(ArrayList<T> list, T[] items) {
        Collections.addAll(list, items);
    }

    /** A copy of the list. */
    public static <T> ArrayList<T> createArray(ArrayList<T> list) {
        return new ArrayList<T>(list);
    }

    public static int getCount(ArrayList<?> list) {
        return list.size();
    }

    public static <T> ArrayList<T> getItem(ArrayList<T> list) {
        return list;
    }
}
