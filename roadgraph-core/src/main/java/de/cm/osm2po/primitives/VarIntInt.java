/*
 * Holds an int key and an int val, streamed as two big-endian ints (8 bytes) and sorted by key,
 * then val. It is both a Var and Comparable, as VarMergeSorter requires.
 */
package de.cm.osm2po.primitives;

/**
 * An int pair, ordered by key, then by val.
 */
public class VarIntInt implements Var<VarIntInt>, Comparable<VarIntInt> {

    private int key, val;

    /**
     * This constructor creates the empty instance that readFromStream then fills.
     */
    public VarIntInt() {
    }

    public VarIntInt(int key, int val) {
        this.key = key;
        this.val = val;
    }

    public int getKey() {
        return key;
    }

    public int getVal() {
        return val;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(key);
        outStream.writeInt(val);
    }

    @Override
    public VarIntInt readFromStream(InStream inStream) {
        key = inStream.readInt();
        val = inStream.readInt();
        return this;
    }

    @Override
    public int compareTo(VarIntInt that) {
        // Integer.compare avoids subtraction overflow: (1,5) precedes (1,9), and (-2,0) precedes
        // (3,0).
        int c = Integer.compare(key, that.key);
        return c != 0 ? c : Integer.compare(val, that.val);
    }
}
