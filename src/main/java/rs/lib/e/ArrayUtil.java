/*
 * filter() puts each element in turn into the Filter's item field and keeps those for which
 * condition() is true, in list order. Because item lives in the Filter, one Filter must not serve
 * two calls at once.
 */
package rs.lib.e;

import java.util.ArrayList;
import java.util.List;

public final class ArrayUtil {
    /** The items for which the filter's condition() is true. */
    public static <T> List<T> filter(List<T> list, Filter<T> filter) {
        List<T> result = new ArrayList<T>();
        for (T item : list) {
            filter.item = item;
            if (filter.condition()) result.add(item);
        }
        return result;
    }

    public abstract static class Filter<T> {
        protected T item;

        protected abstract boolean condition();
    }
}
