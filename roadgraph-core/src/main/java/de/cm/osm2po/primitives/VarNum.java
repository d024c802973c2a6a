package de.cm.osm2po.primitives;

/**
 * Variable-length numbers: 7 bits a byte, lowest first, the high bit set while more bytes follow.
 * E.g. 300 is written as 0xAC 0x02.
 */
public final class VarNum {

    private VarNum() {}

    public static void writeUnsigned(long value, OutStream outStream) {
        while ((value & ~0x7FL) != 0) {
            outStream.writeByte((byte) ((value & 0x7F) | 0x80));
            // The unsigned shift ends the loop for negative values too, after ten bytes.
            value >>>= 7;
        }
        outStream.writeByte((byte) value);
    }

    public static long readUnsigned(InStream inStream) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = inStream.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
