package de.cm.osm2po.primitives;

/**
 * Big-endian input of primitives.
 */
public interface InStream {

    byte readByte();

    default int readInt() {
        // Operands are evaluated left to right, so the first byte read becomes the highest.
        return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16)
                | ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
    }

    default long readLong() {
        // The mask stops the low int's sign bit from filling the high 32 bits.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /**
     * Fills b as far as the stream allows and returns the number of bytes read, fewer than
     * b.length only at the end.
     */
    int readBytes(byte[] b);

    boolean isEof();

    /**
     * @return the position of the next byte to read
     */
    long getReadIndex();

    void close();
}
