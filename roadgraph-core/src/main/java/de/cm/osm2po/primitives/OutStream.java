package de.cm.osm2po.primitives;

/**
 * Big-endian output of primitives.
 */
public interface OutStream {

    void writeByte(byte b);

    default void writeInt(int i) {
        // Highest byte first, e.g. 0x01020304 is written as 01 02 03 04.
        writeByte((byte) (i >>> 24));
        writeByte((byte) (i >>> 16));
        writeByte((byte) (i >>> 8));
        writeByte((byte) i);
    }

    default void writeLong(long l) {
        // High int first, so a long is 8 bytes in big-endian order.
        writeInt((int) (l >>> 32));
        writeInt((int) l);
    }

    /**
     * Writes the first n bytes of b.
     */
    void writeBytes(byte[] b, int n);

    /**
     * @return the number of bytes written since opening
     */
    long getWriteIndex();

    /**
     * Flushes and closes; a second close does nothing.
     */
    void close();
}
