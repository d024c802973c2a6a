/*
 * Reads and writes a file through one index shared by both directions, so setReadIndex also moves
 * where the next write lands. Reads are served from an 8 KiB window that is refilled from the file
 * whenever the index leaves it. Each write seeks, writes straight through and drops the window, so
 * later reads see the new bytes. I/O failures surface as RuntimeExceptions.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Big-endian reading and writing of a file over one position. Reads are buffered; writes go
 * straight to the file. Opening for writing never truncates the file.
 */
public class RandomAccessDisk implements RandomAccess {

    private RandomAccessFile raf;
    private final byte[] buf = new byte[8 * 1024];
    /** File position of buf[0]; bufLen 0 means the buffer holds nothing. */
    private long bufStart;
    private int bufLen;
    /**
     * The single position for reads and writes; getReadIndex and getWriteIndex both return it.
     */
    private long index;

    public RandomAccessDisk(File file, boolean readOnly) {
        try {
            // Mode rw creates a missing file and keeps the content of an existing one.
            raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setReadIndex(long readIndex) {
        index = readIndex;
    }

    @Override
    public long getReadIndex() {
        return index;
    }

    @Override
    public long getWriteIndex() {
        return index;
    }

    @Override
    public byte readByte() {
        // The window is refilled when the index lies outside [bufStart, bufStart + bufLen). With
        // bufStart 100 and bufLen 8192, index 8292 triggers a refill, and bufLen 0 always does.
        if (index < bufStart || index >= bufStart + bufLen) {
            try {
                raf.seek(index);
                bufStart = index;
                // read returns -1 at end of file; clamping it to 0 turns that case into the
                // end-of-file error below.
                bufLen = Math.max(raf.read(buf), 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (0 == bufLen) throw new RuntimeException("End of file at " + index);
        }
        // The offset is below bufLen, which is at most 8192, so the cast to int cannot overflow.
        return buf[(int) (index++ - bufStart)];
    }

    @Override
    public int readBytes(byte[] b) {
        int n = 0;
        // Stops early at end of file, so the returned count can be below b.length; isEof asks for
        // the file length on every byte.
        while (n < b.length && !isEof()) {
            b[n++] = readByte();
        }
        return n;
    }

    @Override
    public boolean isEof() {
        try {
            return index >= raf.length();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeByte(byte b) {
        // Routing single bytes through writeBytes gives them the same seek-and-drop path, so
        // writeInt costs four seeks.
        writeBytes(new byte[] {b}, 1);
    }

    @Override
    public void writeBytes(byte[] b, int n) {
        try {
            raf.seek(index);
            raf.write(b, 0, n);
            index += n;
            bufLen = 0; // the buffer may hold overwritten bytes
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        if (null == raf) return;
        try {
            raf.close();
            raf = null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
