package rs.lib.e;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    /** The items for which the filter's condition() is true. */
    public static <T> List<T> a(List<T> list, b_2<T> filter) {
        List<T> result = new ArrayList<T>();
        for (T item : list) {
            filter.item = item;
            if (filter.condition()) result.add(item);
        }
        return result;
    }

    public abstract static class b_2<T> {
        protected T item;

        protected abstract boolean condition();
    }
}
