/*
 * Writes a new file through the buffered adapter and can append the tail of another file onto it.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Buffered big-endian writing of a new file.
 */
public class OutStreamDisk extends OutStreamAdapterBuffered {

    public OutStreamDisk(File file) {
        // Creating the FileOutputStream truncates any existing file, and a failure to open it
        // becomes a RuntimeException.
        super(open(file));
    }

    private static FileOutputStream open(File file) {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends the bytes of file, starting at offset.
     */
    public void concatFile(File file, long offset) {
        try (FileInputStream is = new FileInputStream(file)) {
            // Moving the channel position also moves the stream's read position, so reading starts
            // at offset.
            is.getChannel().position(offset);
            byte[] buf = new byte[64 * 1024];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = is.read(buf)) > 0) {
                writeBytes(buf, n);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
