package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.Arrays;

/**
 * Index whose values go to a temporary data file while the offsets stay in memory until build().
 * After connect() only the base positions are kept and offsets are read on demand.
 */
public class IndexOpt<T extends Var<T>> implements Index<T> {

    private Log log;
    private File dataFile;
    private OutStream dataOs;
    /** In-memory offsets of a created index; null once connected. */
    private long[] offsets;
    private int size;

    private RandomRead rr;
    private long offsetsBase, dataBase;

    @Override
    public IndexOpt<T> create(File workDir, Log log) {
        this.log = null == log ? Log.stdout() : log;
        dataFile = Utils.createTmpFile(workDir);
        dataOs = new OutStreamDisk(dataFile);
        // Starts with room for 1024 offsets; addOffset doubles the array when it is full, e.g.
        // 1024 to 2048.
        offsets = new long[1024];
        size = 0;
        rr = null;
        return this;
    }

    @Override
    public int push(T value) {
        // Taken before writing, so it points at the value's first byte, relative to the start of
        // the data file.
        long offset = dataOs.getWriteIndex();
        value.writeToStream(dataOs);
        return addOffset(offset);
    }

    /**
     * Appends bytes to the data file and returns their offset.
     */
    protected final long appendData(byte[] bytes) {
        long offset = dataOs.getWriteIndex();
        dataOs.writeBytes(bytes, bytes.length);
        return offset;
    }

    /**
     * Records the offset of the next position and returns that position.
     */
    protected final int addOffset(long offset) {
        if (offsets.length == size) {
            offsets = Arrays.copyOf(offsets, size * 2);
        }
        offsets[size] = offset;
        return size++;
    }

    @Override
    public void build(OutStream os) {
        log.debug("Building " + getClass().getSimpleName() + " with " + Utils.DF(size) + " entries");
        // Flushes the data file before it is read back below; otherwise buffered bytes would be
        // missing.
        dataOs.close();
        os.writeInt(size);
        for (int i = 0; i < size; i++) {
            os.writeLong(offsets[i]);
        }
        int n;
        byte[] buf = new byte[64 * 1024];
        InStream is = new InStreamDisk(dataFile);
        // The data bytes follow the offsets, giving the block layout described on Index.
        while (!is.isEof()) {
            n = is.readBytes(buf);
            os.writeBytes(buf, n);
        }
        is.close();
        // After build, fetch reads the temporary file with the in-memory offsets. dataBase is 0
        // because offsets start at that file's first byte.
        rr = new RandomAccessDisk(dataFile, true);
        dataBase = 0;
    }

    @Override
    public void connect(RandomRead rr) {
        // The count read and the following position must come from the same read, without another
        // user of rr moving it in between.
        synchronized (rr) {
            size = rr.readInt();
            offsetsBase = rr.getReadIndex();
        }
        // The data starts after size longs. E.g. with the count at 100, offsetsBase is 104, and 3
        // entries give dataBase 128.
        dataBase = offsetsBase + 8L * size;
        offsets = null;
        this.rr = rr;
    }

    @Override
    public T fetch(int idx, T holder) {
        if (idx < 0 || idx >= size) return null;
        if (null == rr) throw new IllegalStateException("Neither built nor connected");
        // Seeking and reading happen under one lock, so no other thread can move rr's shared
        // position between them.
        synchronized (rr) {
            long offset;
            if (null == offsets) {
                rr.setReadIndex(offsetsBase + 8L * idx);
                offset = rr.readLong();
            } else {
                offset = offsets[idx];
            }
            rr.setReadIndex(dataBase + offset);
            return holder.readFromStream(rr);
        }
    }

    @Override
    public int getIndexSize() {
        return size;
    }
}
