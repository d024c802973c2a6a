/*
 * Holds a String key with an int array value. The key is written as a VarNum byte count followed
 * by its UTF-8 bytes, and the value follows as in VarIntInts. Ordering compares keys only, so
 * entries with equal keys tie.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

/**
 * A String key with an int array value, ordered by key. The key is streamed like VarString.
 */
public class VarStringInts implements Var<VarStringInts>, Comparable<VarStringInts> {

    private String key;
    private int[] val;

    public VarStringInts() {
    }

    /**
     * Leaves val null, which writes as an empty array.
     */
    public VarStringInts(String key) {
        this.key = key;
    }

    public VarStringInts(String key, int[] val) {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public int[] getVal() {
        return val;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // The count is of UTF-8 bytes, not chars: the key "é" has one char but writes a count of
        // 2.
        byte[] bytes = key.getBytes(Utils.UTF8);
        VarNum.writeUnsigned(bytes.length, outStream);
        outStream.writeBytes(bytes, bytes.length);
        VarIntInts.writeInts(val, outStream);
    }

    @Override
    public VarStringInts readFromStream(InStream inStream) {
        byte[] bytes = new byte[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = inStream.readByte();
        }
        key = new String(bytes, Utils.UTF8);
        val = VarIntInts.readInts(inStream);
        return this;
    }

    @Override
    public int compareTo(VarStringInts that) {
        // String.compareTo orders by UTF-16 code units, which can differ from UTF-8 byte order for
        // characters beyond the Basic Multilingual Plane.
        return key.compareTo(that.key);
    }
}
