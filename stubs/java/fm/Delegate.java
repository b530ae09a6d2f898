// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.ArrayList;

/** Multicast of SingleActions: a combined action invokes its parts in order. */
public class Delegate {
    private static class Multicast implements SingleAction<Object> {
        private final ArrayList<SingleAction<Object>> _actions;

        Multicast(ArrayList<SingleAction<Object>> actions) {
            _actions = actions;
        }

        public void invoke(Object p) {
            for (SingleAction<Object> action : _actions) {
                action.invoke(p);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<SingleAction<Object>> parts(Object d) {
        ArrayList<SingleAction<Object>> list = new ArrayList<SingleAction<Object>>();
        if (d instanceof Multicast) {
            list.addAll(((Multicast) d)._actions);
        } else if (d != null) {
            list.add((SingleAction<Object>) d);
        }
        return list;
    }

    private static Object of(ArrayList<SingleAction<Object>> list) {
        return list.isEmpty() ? null : list.size() == 1 ? list.get(0) : new Multicast(list);
    }

    public static Object combine(Object a, Object b) {
        ArrayList<SingleAction<Object>> list = parts(a);
        list.addAll(parts(b));
        return of(list);
    }

    public static Object remove(Object a, Object b) {
        ArrayList<SingleAction<Object>> list = parts(a);
        for (SingleAction<Object> action : parts(b)) {
            int i = list.lastIndexOf(action);
            if (i >= 0) {
                list.remove(i);
            }
        }
        return of(list);
    }
}
