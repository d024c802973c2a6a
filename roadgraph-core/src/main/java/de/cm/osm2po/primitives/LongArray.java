/*
 * Collects longs in an array that doubles when full; IntArray.sort drives reorder, which moves
 * these values and then the ByteArray follower by the same order, keeping positions aligned.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A growable long array whose follower is reordered with it.
 */
public class LongArray {

    private long[] values = new long[1024];
    private int size;
    private final ByteArray follower;

    public LongArray(ByteArray follower) {
        this.follower = follower;
    }

    public void push(long value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public long get(int idx) {
        return values[idx];
    }

    public void clear() {
        values = new long[1024];
        size = 0;
    }

    void reorder(int[] order) {
        long[] old = values;
        values = new long[old.length];
        // E.g. order {2,0,1} makes the new values old[2], old[0], old[1].
        for (int i = 0; i < order.length; i++) values[i] = old[order[i]];
        if (follower != null) follower.reorder(order);
    }
}
