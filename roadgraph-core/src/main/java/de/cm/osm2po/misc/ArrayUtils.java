package de.cm.osm2po.misc;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {

    private ArrayUtils() {}

    /**
     * The rows are shared, not copied. An empty list gives an empty outer array.
     */
    public static int[][] intArrayListToArray2D(List<int[]> list) {
        return list.toArray(new int[list.size()][]);
    }

    /**
     * The first pass sizes the result and the second copies in order, e.g. {1,2} and {3} give
     * {1,2,3}.
     */
    public static int[] intArrayConcat(int[][] arrays) {
        int n = 0;
        for (int[] a : arrays) n += a.length;
        int[] result = new int[n];
        n = 0;
        for (int[] a : arrays) {
            System.arraycopy(a, 0, result, n, a.length);
            n += a.length;
        }
        return result;
    }

    /**
     * @param a may be null, then a copy of b is returned
     */
    public static int[] intArrayConcat(int[] a, int[] b) {
        // The result is always a new array, never a or b themselves.
        if (null == a) return Arrays.copyOf(b, b.length);
        return intArrayConcat(new int[][] {a, b});
    }

    /**
     * @return the values sorted ascending, each once
     */
    public static int[] intArrayDistinct(int[] a) {
        // For example, {3,1,3} gives {1,3}.
        return Arrays.stream(a).sorted().distinct().toArray();
    }
}
