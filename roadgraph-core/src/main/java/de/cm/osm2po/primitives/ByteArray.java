/*
 * Collects bytes in an array that doubles when full, starting at 1024; LongArray reorders it
 * alongside its own values during a sort.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A growable byte array.
 */
public class ByteArray {

    private byte[] values = new byte[1024];
    private int size;

    public void push(byte value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public byte get(int idx) {
        return values[idx];
    }

    public void clear() {
        values = new byte[1024];
        size = 0;
    }

    /**
     * Puts the value at order[i] to position i.
     */
    void reorder(int[] order) {
        byte[] old = values;
        values = new byte[old.length];
        // Fills a fresh array of the old capacity, so positions past order.length become zero.
        for (int i = 0; i < order.length; i++) values[i] = old[order[i]];
    }
}
