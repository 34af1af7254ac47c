// Stand-in for the host platform: array helpers.
package kd.epm.epbs.common.util;

import java.lang.reflect.Array;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static <T> T[] clone(T[] array) {
        return array == null ? null : array.clone();
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] addAll(T[] a, T[] b) {
        if (a == null) {
            return clone(b);
        }
        if (b == null) {
            return clone(a);
        }
        T[] all = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The array with the values inserted at index. */
    @SuppressWarnings("unchecked")
    public static <T> T[] insert(int index, T[] array, T[] values) {
        T[] all = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + values.length);
        System.arraycopy(array, 0, all, 0, index);
        System.arraycopy(values, 0, all, index, values.length);
        System.arraycopy(array, index, all, index + values.length, array.length - index);
        return all;
    }

    /** The elements, except those at the skipped indexes, converted and joined with ",". */
    public static <T> String toString(T[] array, Set<Integer> skipIndexes, Function<T, ?> converter) {
        StringJoiner sj = new StringJoiner(",");
        for (int i = 0; i < array.length; i++) {
            if (skipIndexes == null || !skipIndexes.contains(i)) {
                sj.add(String.valueOf(converter.apply(array[i])));
            }
        }
        return sj.toString();
    }
}
