package de.cm.osm2po.primitives;

/**
 * A set of ints, held as the keys of an IntFloatHashMap.
 */
public class IntSet {

    private final IntFloatHashMap map;

    public IntSet(int capacity) {
        // The map never rehashes by itself, so adding far more values than capacity makes its
        // chains longer.
        map = new IntFloatHashMap(capacity);
    }

    public void add(int value) {
        // 0f is a placeholder; only the keys matter.
        map.put(value, 0f);
    }

    public boolean contains(int value) {
        return map.contains(value);
    }

    public void remove(int value) {
        map.remove(value);
    }

    public int getSize() {
        return map.getSize();
    }
}
