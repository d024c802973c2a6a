package de.cm.osm2po.primitives;

/**
 * Big-endian input of primitives.
 */
public interface InStream {

    byte readByte();

    int readInt();

    long readLong();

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
