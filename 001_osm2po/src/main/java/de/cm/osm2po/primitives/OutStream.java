package de.cm.osm2po.primitives;

/**
 * Big-endian output of primitives.
 */
public interface OutStream {

    void writeByte(byte b);

    void writeInt(int i);

    void writeLong(long l);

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
