/*
 * Reads a file through a 64 KiB buffer that fill refills only once every buffered byte is
 * consumed; readByte, readBytes and isEof all go through fill. readIndex counts bytes handed out,
 * not bytes read from the file.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered big-endian reading of a file from its first byte.
 */
public class InStreamDisk implements InStream {

    private InputStream is;
    private final byte[] buf = new byte[64 * 1024];
    private int bufPos, bufLen;
    private long readIndex;

    public InStreamDisk(File file) {
        try {
            is = new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Refills the buffer when it is used up; returns false at the end of the file.
     */
    private boolean fill() {
        if (bufPos < bufLen) return true;
        try {
            int n;
            // Retries while read returns 0 bytes; -1 at the end leaves the loop.
            do {
                n = is.read(buf);
            } while (0 == n);
            bufPos = 0;
            // Clamps the -1 of end of file to 0 so bufPos < bufLen stays false and later calls
            // report the end again.
            bufLen = Math.max(n, 0);
            return n > 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte readByte() {
        if (!fill()) throw new RuntimeException("End of stream at " + readIndex);
        readIndex++;
        return buf[bufPos++];
    }

    @Override
    public int readBytes(byte[] b) {
        int n = 0;
        while (n < b.length && fill()) {
            // Copies as much as both the remaining request and the buffer allow, e.g. 10 wanted
            // with 4 buffered copies 4, then refills.
            int len = Math.min(b.length - n, bufLen - bufPos);
            System.arraycopy(buf, bufPos, b, n, len);
            bufPos += len;
            n += len;
        }
        readIndex += n;
        return n;
    }

    @Override
    public boolean isEof() {
        return !fill();
    }

    @Override
    public long getReadIndex() {
        return readIndex;
    }

    @Override
    public void close() {
        try {
            is.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
