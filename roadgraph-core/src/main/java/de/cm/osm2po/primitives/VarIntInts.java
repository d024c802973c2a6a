/*
 * Holds an int key with an int array value, streamed as a 4-byte key, then a VarNum count, then
 * that many 4-byte ints. The static helpers are shared with VarStringInts.
 */
package de.cm.osm2po.primitives;

/**
 * An int key with an int array value.
 */
public class VarIntInts implements Var<VarIntInts> {

    private int key;
    /**
     * May be null: it then writes as an empty array and reads back as a zero-length array, not as
     * null.
     */
    private int[] val;

    public VarIntInts() {
    }

    public VarIntInts(int key, int[] val) {
        this.key = key;
        this.val = val;
    }

    public int getKey() {
        return key;
    }

    public int[] getVal() {
        return val;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(key);
        writeInts(val, outStream);
    }

    @Override
    public VarIntInts readFromStream(InStream inStream) {
        key = inStream.readInt();
        val = readInts(inStream);
        return this;
    }

    /**
     * Writes a VarNum count, then the ints; null counts as empty.
     */
    static void writeInts(int[] ints, OutStream outStream) {
        int n = null == ints ? 0 : ints.length;
        VarNum.writeUnsigned(n, outStream);
        for (int i = 0; i < n; i++) {
            outStream.writeInt(ints[i]);
        }
    }

    static int[] readInts(InStream inStream) {
        // For {7, 9}, writeInts emits the count byte 0x02 and then 8 int bytes; here that count
        // sizes a 2-slot array.
        int[] ints = new int[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = inStream.readInt();
        }
        return ints;
    }
}
