/*
 * Stores key-value pairs in parallel arrays in insertion order; sort orders them by key and getAll
 * binary-searches, then widens to the run of equal keys.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Int keys with long values, a key may hold several values. getAll needs sort() first.
 */
public class IntLongBag {

    private int[] keys = new int[1024];
    private long[] vals = new long[1024];
    private int size;

    public void add(int key, long val) {
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            vals = Arrays.copyOf(vals, size * 2);
        }
        keys[size] = key;
        vals[size++] = val;
    }

    public void sort() {
        long[] packed = new long[size];
        // Key in the high half and old position in the low half, so sorting the longs orders by
        // key and keeps equal keys in insertion order.
        for (int i = 0; i < size; i++) packed[i] = ((long) keys[i] << 32) | i;
        Arrays.sort(packed);
        long[] oldVals = vals;
        vals = new long[keys.length];
        for (int i = 0; i < size; i++) {
            keys[i] = (int) (packed[i] >> 32);
            vals[i] = oldVals[(int) packed[i]];
        }
    }

    /**
     * @return all values of key, or null when there are none
     */
    public long[] getAll(int key) {
        int idx = Arrays.binarySearch(keys, 0, size, key);
        if (idx < 0) return null;
        // binarySearch may land anywhere inside a run of equal keys; the two loops below widen it
        // to the whole run.
        int from = idx, to = idx + 1;
        while (from > 0 && keys[from - 1] == key) from--;
        while (to < size && keys[to] == key) to++;
        return Arrays.copyOfRange(vals, from, to);
    }

    public int getSize() {
        return size;
    }

    public void clear() {
        keys = new int[1024];
        vals = new long[1024];
        size = 0;
    }
}
