package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A growable int array whose follower chain keeps its values beside this array's values when it
 * is sorted.
 */
public class IntArray {

    private int[] values = new int[1024];
    private int size;
    private final LongArray follower;

    public IntArray(LongArray follower) {
        this.follower = follower;
    }

    public void push(int value) {
        // Doubles when full, e.g. 1024 to 2048.
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int get(int idx) {
        return values[idx];
    }

    public void clear() {
        values = new int[1024];
        size = 0;
    }

    /**
     * Sorts ascending and applies the same reordering down the follower chain.
     */
    public void sort() {
        // value in the high half, old position in the low half: sorting the longs sorts by value
        long[] packed = new long[size];
        // The old position is never negative, so it leaves the high half untouched. Equal values
        // therefore keep their old order, and negative values sort first.
        for (int i = 0; i < size; i++) packed[i] = ((long) values[i] << 32) | i;
        Arrays.sort(packed);
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            // The low half is the old position: new slot i takes its follower values from old slot
            // order[i].
            order[i] = (int) packed[i];
            values[i] = (int) (packed[i] >> 32);
        }
        // Each follower is reordered by the same order, so it must hold at least size values.
        if (follower != null) follower.reorder(order);
    }
}
