/*
 * Adapts any OutputStream to the big-endian OutStream. Every byte passes through a 64 KiB buffer,
 * a counter tracks how many bytes were accepted, and I/O failures surface as unchecked
 * RuntimeExceptions.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered big-endian writing to any OutputStream.
 */
public class OutStreamAdapterBuffered implements OutStream {

    private OutputStream os;
    /**
     * Counts bytes handed to the buffer, not bytes that reached the underlying stream; writeInt
     * adds 4 through four writeByte calls.
     */
    private long writeIndex;

    public OutStreamAdapterBuffered(OutputStream outputStream) {
        os = new BufferedOutputStream(outputStream, 64 * 1024);
    }

    @Override
    public void writeByte(byte b) {
        try {
            os.write(b);
            writeIndex++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeBytes(byte[] b, int n) {
        try {
            os.write(b, 0, n);
            // The count grows only after the write returns, so a failed write leaves it unchanged.
            writeIndex += n;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getWriteIndex() {
        return writeIndex;
    }

    @Override
    public void close() {
        if (null == os) return;
        try {
            os.close();
            // Nulling the stream is what makes a second close return early at the guard above.
            os = null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
